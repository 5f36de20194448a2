/*
 * Switches the language to English, exits the MIDlet, and checks that the locale was saved and
 * comes back when the same emulator starts the MIDlet again. After the restart it switches to
 * Russian and then to German through the same list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class RestartTest {

    @Test
    public void languageIsKeptAfterExitAndRestart() throws Exception {
        Emu.start();
        Emu.go(6, Emu.LEFT_SOFT);
        // Settings is state 11 and its language item leads to list 49; FIRE on its first entry
        // picks English and returns to 11.
        Emu.pick(11, 11);
        Emu.pick(49, 49);
        assertEquals("English Русский Deutsch", Emu.screen());
        Emu.go(11, Emu.FIRE);
        assertEquals("Settings", Game.texts[9]);
        Emu.go(6, Emu.RIGHT_SOFT);
        // Deleting RDucks1 makes sure the record read below was written while the MIDlet exited.
        RecordStore.deleteRecordStore("RDucks1");

        // Item 61 of the main menu is the exit item; isStopped turns true once the MIDlet has
        // stopped.
        Emu.select(61);
        Emu.press(Emu.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (!Game.isStopped() && System.currentTimeMillis() < end) {
            Emu.sleep(20);
        }
        assertTrue(Game.isStopped());
        // The saved record holds a boolean, a byte and a name before the locale, so those are read
        // past.
        DataInputStream saved = Emu.record("RDucks1");
        saved.readBoolean();
        saved.readByte();
        saved.readUTF();
        assertEquals("en", saved.readUTF());

        Emu.sleep(300);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // After the restart the game should again stop at the sound question, state 4, now in
        // English.
        Emu.await(4);
        assertEquals("en", Game.locale);
        assertEquals("Enable sound?", Game.texts[Game.stateTable[4][5]]);
        Emu.go(6, Emu.LEFT_SOFT);
        Emu.pick(11, 11);
        Emu.pick(49, 49);
        // One step down from the first entry gives the second language, Russian.
        Emu.press(Emu.DOWN);
        Emu.go(11, Emu.FIRE);
        assertEquals("Настройки", Game.texts[9]);
        // The tests also bundle text_de.utf, so the third item is German although fr comes before
        // de in the locale list.
        Emu.pick(49, 49);
        Emu.press(Emu.DOWN, Emu.DOWN);
        Emu.go(11, Emu.FIRE);
        assertEquals("de", Game.locale);
    }
}
