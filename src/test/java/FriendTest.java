/*
 * Enters a nine-digit number on the tell-a-friend screen and checks that the screen can only be
 * left once a tenth digit is typed. The message, sent to +7 and the number, appears in the
 * captured standard output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FriendTest {

    @Test
    public void tenDigitsSendTheFriendTextToPlusSeven() throws Exception {
        Emu.start();
        Emu.go(6, Emu.LEFT_SOFT);
        Emu.pick(51, 51);
        Emu.go(52, Emu.FIRE);
        Emu.press('9', '1', '6', '6', '1', '2', '3', '4', '4');
        assertEquals("916612344", TextInput.text);
        // A left soft entry of -1 means the key does nothing yet, which the next press confirms by
        // staying in state 52.
        assertEquals(-1, Game.stateTable[52][1]);
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(52, Game.state);
        Emu.press('7');
        // The tenth digit sets the left soft key of state 52 to 66, so the same key now sends.
        assertEquals(66, Game.stateTable[52][1]);
        Emu.go(53, Emu.LEFT_SOFT);
        assertEquals("Номер: +79166123447", Game.texts[0]);
        assertTrue(Emu.out.toString("UTF-8").contains("SMS to sms://+79166123447: Попробуй игру «Шестиугольники»!"));
        Emu.go(6, Emu.FIRE);
    }
}
