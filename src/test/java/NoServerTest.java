/*
 * With G4RT-NET pointing at a port nobody listens on, the online table shows the connection error
 * text and FIRE returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class NoServerTest {

    @Test
    public void onlineTopWithoutServerShowsCouldNotConnect() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; closing the socket at once leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Emu.start("G4RT-NET", "http://localhost:" + port + "/");
        Emu.go(6, Emu.LEFT_SOFT);
        Emu.pick(35, 35);
        Emu.pick(33, 58);
        assertEquals("Не удалось соединиться с сервером.", Emu.screen());
        Emu.go(6, Emu.FIRE);
    }
}
