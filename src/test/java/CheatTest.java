/*
 * Runs with the G4RT-Cheat property set to 1: key 1 on the board reaches state 59, and key 3 in a
 * second game sets board phase 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void keyOneFinishesTheLevelAndKeyThreeEndsTheGame() throws Exception {
        Emu.start("G4RT-Cheat", "1");
        Emu.go(6, Emu.LEFT_SOFT);
        Emu.newGame();
        Emu.press('1');
        Emu.await(59);
        Emu.go(32, Emu.FIRE);
        Emu.go(6, Emu.FIRE);
        Emu.newGame();
        Emu.press('3');
        Emu.sleep(200);
        assertEquals(9, GameBoard.phase);
        Emu.go(32, Emu.FIRE);
    }
}
