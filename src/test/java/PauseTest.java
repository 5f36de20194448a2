/*
 * Opens a game once for both tests, which run in name order. Test a pauses by the menu key and by
 * the canvas being hidden, then resumes. Test b buys a hint from the pause menu, checks its price,
 * and fires the swap the hint selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.go(6, Emu.LEFT_SOFT);
        Emu.newGame();
    }

    @Test
    public void a_pauseByMenuKeyAndByHidingThenContinue() {
        Emu.go(12, Emu.RIGHT_SOFT);
        Emu.go(8, Emu.FIRE);
        // hideNotify must set paused at once; showNotify then brings up the pause menu, state 12,
        // rather than the board.
        Game.canvas.hideNotify();
        assertTrue(Game.paused);
        Game.canvas.showNotify();
        Emu.await(12);
        Emu.go(8, Emu.FIRE);
        assertEquals(1, GameBoard.level);
    }

    @Test
    public void b_hintCostsATenthAndSelectsAMatchingSwap() {
        Emu.settle();
        // At 1000 points a tenth is a whole 100, so the hint should leave exactly 900.
        GameBoard.score = 1000;
        Emu.go(12, Emu.RIGHT_SOFT);
        Emu.pick(39, 39);
        Emu.go(8, Emu.FIRE);
        Emu.sleep(200);
        assertEquals(900, GameBoard.score);
        // FIRE performs the swap the hint selected; it must match, so the score rises above 900.
        Emu.press(Emu.FIRE);
        Emu.settle();
        assertTrue(GameBoard.score > 900);
    }
}
