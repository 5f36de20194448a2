/*
 * Opens the more-games screen twice and sends its SMS once, checking the texts, the SMS in the
 * captured output, and the counters saved in the "Code" record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class PromoTest {

    @Test
    public void moreGamesShowsPromoCountsViewsAndSendsTheSms() throws Exception {
        Emu.start();
        Emu.go(6, Emu.LEFT_SOFT);
        Emu.pick(55, 55);
        assertEquals("Ещё игры", Game.texts[0]);
        assertEquals("Отправить", Game.texts[92]);
        assertTrue(Emu.screen().startsWith("Новые игры для вашего телефона."));
        assertEquals(1, ScoreService.pubView);
        // FIRE sends the SMS but stays on screen 55; the message shows in standard output, which
        // Emu.start captures.
        Emu.press(Emu.FIRE);
        assertEquals(55, Game.state);
        assertTrue(Emu.out.toString("UTF-8").contains("SMS to sms://1234: GAMES"));
        Emu.go(6, Emu.RIGHT_SOFT);
        Emu.pick(55, 55);
        DataInputStream saved = Emu.record("Code");
        // The first long of the record is skipped; the next two read 2 and 1, for two openings of
        // the screen and one SMS sent.
        saved.readLong();
        assertEquals(2, saved.readLong());
        assertEquals(1, saved.readLong());
    }
}
