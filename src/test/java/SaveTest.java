/*
 * Saves a game by going to the main menu from pause, spoils the score and a colour, then checks
 * that Continue brings both back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void mainMenuFromPauseSavesAndContinueRestores() throws Exception {
        Emu.start();
        Emu.go(6, Emu.LEFT_SOFT);
        Emu.newGame();
        GameBoard.score = 123;
        short[][] board = new short[81][];
        for (int i = 0; i < 81; i++) {
            board[i] = GameBoard.cells[i].clone();
        }
        // The right soft key opens the pause menu (12), whose item 6 goes to the main menu and
        // writes the save.
        Emu.go(12, Emu.RIGHT_SOFT);
        Emu.pick(6, 6);
        assertTrue(Game.hasSave);
        GameBoard.score = 0;
        // XOR with 1 always changes the colour, so an unrestored cell fails the check below.
        GameBoard.cells[40][0] = (short) (board[40][0] ^ 1);
        Emu.pick(7, 7);
        // With a save present, the first line of the play screen (state 7) reads "Продолжить",
        // Continue.
        assertEquals("Продолжить", Game.lines[0]);
        Emu.go(8, Emu.FIRE);
        assertEquals(123, GameBoard.score);
        // Slots 0 and 1 are compared, the colour and the tile kind; animation slots may differ
        // after loading.
        for (int i = 0; i < 81; i++) {
            assertEquals(board[i][0], GameBoard.cells[i][0]);
            assertEquals(board[i][1], GameBoard.cells[i][1]);
        }
    }
}
