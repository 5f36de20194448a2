/*
 * Shares one emulator session across both tests, run in name order, so the first sees the table
 * before any game has been played. The second ends a game with 300 points under the default name
 * and finds it as the only row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G4RT-NET "0": High scores opens the local table, and the table after a game leads home. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfflineTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start("G4RT-NET", "0");
        Emu.go(6, Emu.LEFT_SOFT);
    }

    @Test
    public void a_emptyLocalTable() {
        Emu.pick(37, 37);
        assertEquals("Рекордов пока нет.", Emu.screen());
        Emu.go(6, Emu.RIGHT_SOFT);
    }

    @Test
    public void b_filledLocalTableAfterAGame() {
        // Ends a game at 300, FIRE goes to the table after the game (36) and FIRE again leads home
        // to state 6.
        Emu.gameOver(300);
        Emu.go(36, Emu.FIRE);
        Emu.go(6, Emu.FIRE);
        Emu.pick(37, 37);
        // A single line on screen shows that the one stored score is the whole table.
        assertEquals(1, Game.lines.length);
        assertArrayEquals(new String[] { "1. ", "Игрок", "300" }, Game.highScores[0]);
    }
}
