/*
 * Calls private methods of GameBoard and Game through Emu.call on boards built by board(), while
 * the game sits on the main menu so nothing else changes the cells. As these tests use the cell
 * arrays, slot 0 is the colour, slot 1 marks emptied (1), locked (264), special (270) and refilled
 * (269) cells, slot 3 an animation value and slot 4 a source cell. Together they check scoring,
 * dropping and refilling, hints, the save format, the high score order and text layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the main menu while the board stands still. */
public class RulesTest {

    /**
     * The emulator only has to reach the main menu; each test then sets GameBoard up itself.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.go(6, Emu.LEFT_SOFT);
    }

    /** A fresh level 1 board in Emu.pattern's colours, nothing animating: colour 6 at 40 then
     * lines up 38, 39 and 40. */
    static void board() throws Exception {
        // animQueue is cleared before initCell runs, so cells queued by the game or an earlier
        // test cannot animate during the checks.
        GameBoard.level = 1;
        GameBoard.animQueue.removeAllElements();
        for (int i = 0; i < 81; i++) {
            Emu.call(GameBoard.class, "initCell", i);
        }
        Emu.pattern();
        // Pattern gives 41 colour 6; 5 instead keeps the line that colour 6 at 40 makes at exactly
        // 38, 39 and 40, as 37 is colour 2.
        GameBoard.cells[41][0] = 5;
        GameBoard.score = 0;
        // Score 0 and a multiplier of 1 make the asserted scores the base values of each match.
        GameBoard.comboMultiplier = 1;
    }

    static boolean clearMatches() throws Exception {
        // True when clearMatches removed a match; false on a board without one.
        return (Boolean) Emu.call(GameBoard.class, "clearMatches");
    }

    static int matchCount() throws Exception {
        // findMatches returns the indices of matched cells, so its length is the number of cells
        // in lines.
        return ((int[]) Emu.call(GameBoard.class, "findMatches")).length;
    }

    @Test
    public void matchesScoreBySizeLockedTilesAndSpecials() throws Exception {
        board();
        assertEquals(0, matchCount());
        assertTrue(!clearMatches());
        GameBoard.cells[40][0] = 6;
        assertEquals(3, matchCount());
        assertTrue(clearMatches());
        // Both plain lines here fit 2 × size squared: 2 * 9 for three and 2 * 25 for five.
        assertEquals(2 * 9, GameBoard.score);
        // A removed cell gets 5 in slot 3.
        assertEquals(5, GameBoard.cells[40][3]);

        board();
        GameBoard.cells[40][0] = 6;
        // The locked tile (264) in the line raises the factor from 2 to 3, giving 27.
        GameBoard.cells[39][1] = 264;
        clearMatches();
        assertEquals(3 * 9, GameBoard.score);

        // Five in a row: one stays as a special and counts as removed.
        board();
        for (int i = 37; i <= 41; i++) {
            GameBoard.cells[i][0] = 6;
        }
        assertEquals(5, matchCount());
        clearMatches();
        assertEquals(2 * 25, GameBoard.score);
        // Exactly one of the five cells 37 to 41 must turn into a special (270).
        int specials = 0;
        for (int i = 37; i <= 41; i++) {
            specials += GameBoard.cells[i][1] == 270 ? 1 : 0;
        }
        assertEquals(1, specials);

        // A special in a match blasts its six neighbours: 7 removed, one of them a special.
        board();
        GameBoard.cells[40][0] = 6;
        GameBoard.cells[39][1] = 270;
        clearMatches();
        // A special at 39 clears its neighbours too, and the expected score is 2 * (36 + 10) = 92.
        assertEquals(2 * (6 * 6 + 10), GameBoard.score);
        // These are the six neighbours of 39: 38 and 40 in its row, 29 and 30 in the row above, 48
        // and 49 below.
        for (int neighbour : new int[] { 40, 49, 48, 38, 29, 30 }) {
            assertTrue(GameBoard.cells[neighbour][3] >= 5);
        }
    }

    @Test
    public void lockedTileThatShookStillMatches() throws Exception {
        board();
        GameBoard.cells[39][1] = 264;
        // Starts animation 7 on the locked cell, and ten ticks take slot 3 back to 0, after the
        // shake has finished.
        Emu.call(GameBoard.class, "scheduleCell", 39, 7, 2);
        for (int tick = 0; tick < 10; tick++) {
            Emu.call(GameBoard.class, "tickAnim", 39);
        }
        assertEquals(0, GameBoard.cells[39][3]);
        GameBoard.cells[40][0] = 6;
        clearMatches();
        assertEquals(3 * 9, GameBoard.score);
        // The shaken locked tile still counts at factor 3 and is removed like any other cell.
        assertEquals(5, GameBoard.cells[39][3]);
    }

    @Test
    public void dropPullsAlongTheRowAndRefillsAtItsEnd() throws Exception {
        board();
        // On a full board dropCells reports true; with cells 40 and 44 marked empty it reports
        // false.
        assertTrue((Boolean) Emu.call(GameBoard.class, "dropCells"));
        GameBoard.cells[40][1] = 1;
        GameBoard.cells[44][1] = 1;
        assertTrue(!(Boolean) Emu.call(GameBoard.class, "dropCells"));
        // Cell 41 then records 40 in slot 4 and 4 in slot 3.
        assertEquals(40, GameBoard.cells[41][4]);
        assertEquals(4, GameBoard.cells[41][3]);
        // 44 is the last cell of row 4 (36 to 44), so it is refilled with 269 and animation value
        // 3.
        assertEquals(269, GameBoard.cells[44][1]);
        assertEquals(3, GameBoard.cells[44][3]);

        // From level 10 this region pulls from the row above instead.
        board();
        GameBoard.cells[38][1] = 1;
        Emu.call(GameBoard.class, "dropCells");
        // At level 1, emptying 38 makes 39 take it as source.
        assertEquals(38, GameBoard.cells[39][4]);
        board();
        GameBoard.level = 10;
        GameBoard.cells[38][1] = 1;
        Emu.call(GameBoard.class, "dropCells");
        // At level 10 the same hole is filled from 29 in the row above, and 39 keeps no source
        // (-1).
        assertEquals(-1, GameBoard.cells[39][4]);
        assertEquals(38, GameBoard.cells[29][4]);
    }

    @Test
    public void hintFindsAMatchingSwapOrNone() throws Exception {
        board();
        int hint = (Integer) Emu.call(GameBoard.class, "findHint");
        assertEquals(0, matchCount());
        // findHint packs the cell in the low 16 bits and a direction index above them, which
        // selects an offset from directionOffsets.
        int cell = hint & 0xffff;
        Emu.call(GameBoard.class, "swapCells", cell, cell + GameBoard.directionOffsets[hint >> 16]);
        assertTrue(matchCount() >= 3);

        board();
        for (int i = 0; i < 81; i++) {
            if (GameBoard.cells[i][1] == 269) {
                // Turning every refilled tile (269) into a locked one (264) leaves a board on
                // which findHint finds no swap and gives -1.
                GameBoard.cells[i][1] = 264;
            }
        }
        assertEquals(-1, Emu.call(GameBoard.class, "findHint"));
        GameBoard.phase = 2;
        GameBoard.requestHint();
        Emu.call(GameBoard.class, "advancePhase");
        // With no swap to hint, advancePhase heads for phase 9, the same phase Emu.gameOver uses
        // to end a game out of moves.
        assertEquals(9, GameBoard.nextPhase);
    }

    @Test
    public void savedBoardLoadsBackTheSame() throws Exception {
        board();
        GameBoard.cells[12][3] = 5;
        GameBoard.animQueue.addElement(12);
        GameBoard.score = 77;
        GameBoard.level = 5;
        GameBoard.selectedCell = 31;
        GameBoard.selectedDirection = 2;
        GameBoard.progress = 9;
        GameBoard.phase = 2;
        GameBoard.swappingBack = true;
        // The cells are cloned because board() below rewrites the same arrays before readState
        // runs.
        short[][] cells = new short[81][];
        for (int i = 0; i < 81; i++) {
            cells[i] = GameBoard.cells[i].clone();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameBoard.writeState(new DataOutputStream(bytes));
        board();
        // board() and swappingBack false reset every checked field, so each assertion can only
        // pass if readState restored it.
        GameBoard.swappingBack = false;
        GameBoard.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(cells, GameBoard.cells);
        assertEquals(12, GameBoard.animQueue.elementAt(0));
        assertEquals(77, GameBoard.score);
        assertEquals(5, GameBoard.level);
        assertEquals(31, GameBoard.selectedCell);
        assertEquals(2, GameBoard.selectedDirection);
        assertEquals(9, GameBoard.progress);
        assertTrue(GameBoard.swappingBack);
    }

    @Test
    public void scoresEnterInOrderTiesBelowAndZeroNever() throws Exception {
        // insertScore returns the row it took: 300 goes above 100, and a second 200 goes below the
        // first.
        assertEquals(0, Emu.call(Game.class, "insertScore", "A", 100));
        assertEquals(0, Emu.call(Game.class, "insertScore", "B", 300));
        assertEquals(1, Emu.call(Game.class, "insertScore", "C", 200));
        assertEquals(2, Emu.call(Game.class, "insertScore", "D", 200));
        // A zero score gives -1 and is not stored.
        assertEquals(-1, Emu.call(Game.class, "insertScore", "E", 0));
        String names = "";
        for (int i = 0; i < 5; i++) {
            names += Game.highScores[i][1];
        }
        // Four names in score order; the fifth row adds nothing to the string.
        assertEquals("BCDA", names);
    }

    /**
     * The width handed to wrapText is that of the sample text in the game's text font, so lines
     * are measured in pixels.
     */
    static String[] wrap(String text, String widthOf) throws Exception {
        Font font = Game.textFont;
        return (String[]) Emu.call(Game.class, "wrapText", text, font, font.stringWidth(widthOf));
    }

    static String truncate(String text, int width) throws Exception {
        return (String) Emu.call(Game.class, "truncateText", text, Game.textFont, width);
    }

    @Test
    public void textWrapsAtSpacesNewlinesDotsOrAnywhereAndTruncates() throws Exception {
        // The break falls at the last space that still fits.
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, wrap("aaa bbb ccc", "aaa bbb"));
        // A newline breaks the line even though "a b" would fit.
        assertArrayEquals(new String[] { "a", "b" }, wrap("a\nb", "a b c d"));
        // With no space, the line breaks after the dot.
        assertArrayEquals(new String[] { "ab.", "cdef" }, wrap("ab.cdef", "ab.cd"));
        // Text with no break point is cut where the width runs out.
        assertArrayEquals(new String[] { "abcd", "efgh" }, wrap("abcdefgh", "abcd"));
        assertNull(wrap(null, "a"));

        Font font = Game.textFont;
        // Text that fits comes back as it is; when it does not, it is cut to fit with a dot at the
        // end, and a width of 0 gives an empty string.
        assertEquals("abcdefgh", truncate("abcdefgh", font.stringWidth("abcdefgh")));
        assertEquals("abc.", truncate("abcdefgh", font.stringWidth("abc.")));
        assertEquals("", truncate("abcdefgh", 0));
    }
}
