/*
 * Plays one new game through the emulator, from building the board to the end of the demo after
 * level one. The tests run in name order and share one session, so each starts from the board and
 * cursor the test before it left. The colours of cells are rewritten through Emu.pattern, so each
 * swap has a known outcome. The same private findMatches that RulesTest calls checks that no match
 * is left once the board settles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {

    @BeforeClass
    public static void start() throws Exception {
        // Fires the left soft key at the sound question (state 4) to reach the main menu, state 6.
        Emu.start();
        Emu.go(6, Emu.LEFT_SOFT);
    }

    /**
     * Slot 0 of each of the 81 cells holds its colour, the slot Emu.pattern writes, so this
     * snapshot compares boards by colour only.
     */
    static short[] colours() {
        short[] colours = new short[81];
        for (int i = 0; i < 81; i++) {
            colours[i] = GameBoard.cells[i][0];
        }
        return colours;
    }

    @Test
    public void a_newGameBuildsBoardWithoutMatchAndMovesCursor() throws Exception {
        // Item 7 of the main menu leads to state 19, and FIRE from there opens the board in state
        // 8.
        Emu.pick(7, 19);
        Emu.go(8, Emu.FIRE);
        assertEquals(1, GameBoard.level);
        assertEquals(0, ((int[]) Emu.call(GameBoard.class, "findMatches")).length);
        // On the pattern, cell 41 gets colour (5 + 2 * 4) % 7 = 6, so moving it into 40 next to
        // the 6s at 38 and 39 makes a line of three.
        Emu.pattern();
        // This FIRE passes the "Level 1" card, the same step Emu.newGame takes.
        Emu.press(Emu.FIRE);
        Emu.settle();
        assertEquals(40, GameBoard.selectedCell);
        Emu.press(Emu.RIGHT);
        assertEquals(41, GameBoard.selectedCell);
        assertEquals(2, GameBoard.selectedDirection);
        Emu.press(Emu.LEFT);
        assertEquals(40, GameBoard.selectedCell);
        assertEquals(0, GameBoard.selectedDirection);
    }

    @Test
    public void b_swapThatMatchesScoresAndRefills() throws Exception {
        // Fires from cell 40 with the direction that test a left, on the pattern board it set up.
        Emu.press(Emu.FIRE);
        Emu.settle();
        // RulesTest scores a plain line of three as 2 * 9 = 18 with multiplier 1; refills can
        // cascade into further matches, so this only checks a lower bound.
        assertTrue(GameBoard.score >= 18);
        for (int i = 0; i < 81; i++) {
            // Slot 1 equal to 1 marks an emptied cell (see RulesTest.dropPullsAlongTheRow), so
            // none may be left after the refill.
            assertTrue(GameBoard.cells[i][1] != 1);
        }
        assertEquals(0, ((int[]) Emu.call(GameBoard.class, "findMatches")).length);
    }

    @Test
    public void c_swapWithoutMatchSwapsBack() {
        Emu.pattern();
        // Colour 3 at 38 breaks the pair of 6s, so the same swap makes no line and the board
        // should swap back.
        GameBoard.cells[38][0] = 3;
        short[] before = colours();
        int score = GameBoard.score;
        Emu.press(Emu.FIRE);
        // Gives the swap time to leave phase 2, so settle does not return before the swap back has
        // run.
        Emu.sleep(300);
        Emu.settle();
        assertArrayEquals(before, colours());
        assertEquals(score, GameBoard.score);
    }

    @Test
    public void d_demoStopsAfterLevelOne() {
        Emu.pattern();
        // With progress raised to 26, this matching swap ends level one, the demo leads to state
        // 59, and FIRE there shows state 32 with the score in text 0.
        GameBoard.progress = 26;
        Emu.press(Emu.FIRE);
        Emu.await(59);
        Emu.go(32, Emu.FIRE);
        assertEquals(Game.formatTextInt(48, GameBoard.score), Game.texts[0]);
    }
}
