/*
 * Starts a ScoreServer on a free port, fills it with eight players scoring 900 down to 200, and
 * points G4RT-NET at it. The tests run in name order and share both the server and the emulator,
 * so the player's score sent in test b is still held when test c sends a higher one. They check
 * how the game lays out the rows the server returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static ScoreServer server;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A null promo makes the server send an empty promo block with every answer.
        server = new ScoreServer(null).start(port);
        String[] names = { "Ann", "Bob", "Cid", "Dan", "Eve", "Fay", "Gus", "Hal" };
        for (int i = 0; i < names.length; i++) {
            // ID=0 never matches a stored player, whose ids start at 1, so each call adds a new
            // one; Ann gets 900 and Hal 200.
            server.answer("ID=0\nscore=" + (900 - 100 * i) + "\nnick=" + names[i] + "\npubId=0\n");
        }
        Emu.start("G4RT-NET", "http://localhost:" + port + "/");
        Emu.go(6, Emu.LEFT_SOFT);
    }

    @AfterClass
    public static void stop() {
        // Stops the HTTP server at once, without waiting for exchanges still open.
        server.http.stop(0);
    }

    /** Ends a game with the score and sends it from the table after the game. */
    static void submit(int score) {
        Emu.gameOver(score);
        Emu.go(36, Emu.FIRE);
        Emu.go(38, Emu.FIRE);
    }

    @Test
    public void a_onlineTopShowsTheServersTable() {
        Emu.pick(35, 35);
        Emu.pick(33, 38);
        // Only the TOP_COUNT of 5 rows come back; the player has no score, so the server ranks
        // them nowhere and no row is selected (-1).
        assertEquals(5, Game.highScores.length);
        assertArrayEquals(new String[] { "1. ", "Ann", "900" }, Game.highScores[0]);
        assertEquals(-1, Game.selections[38]);
        Emu.go(6, Emu.FIRE);
    }

    @Test
    public void b_afterAGameThePlayersRowFollowsAGap() {
        submit(150);
        // 150 is ninth of nine, so the server adds rows from max(5, 8 - 1) = 7, Hal and the
        // player. The game puts an empty row between them and the top five.
        assertArrayEquals(Game.emptyRow, Game.highScores[5]);
        assertArrayEquals(new String[] { "8. ", "Hal", "200" }, Game.highScores[6]);
        assertArrayEquals(new String[] { "9. ", "Игрок", "150" }, Game.highScores[7]);
        // The selection points at the player's row, index 7, the row after the gap.
        assertEquals(7, Game.selections[38]);
        Emu.go(6, Emu.FIRE);
    }

    @Test
    public void c_aPlayerInTheTopRowsHasNoGap() {
        // 650 lifts the player's best to fourth, behind 900, 800 and 700. The player is inside the
        // top five, so no extra rows or gap follow.
        submit(650);
        assertEquals(5, Game.highScores.length);
        assertArrayEquals(new String[] { "4. ", "Игрок", "650" }, Game.highScores[3]);
        assertEquals(3, Game.selections[38]);
        Emu.go(6, Emu.FIRE);
    }
}
