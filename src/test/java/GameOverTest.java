import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void noMovesEndsGameThenScoreAndTypedNameAreStored() throws Exception {
        Emu.start("G4RT-NET", "0");
        Emu.go(6, Emu.LEFT_SOFT);
        Emu.gameOver(500);
        assertEquals("Новый рекорд!\nОчки: 500", Game.texts[0]);
        Emu.go(36, Emu.FIRE);
        assertEquals(0, Game.selections[36]);
        assertEquals("500", Game.highScores[0][2]);

        Emu.go(15, Emu.RIGHT_SOFT);
        assertEquals("Игрок", TextInput.text);
        Emu.press(Emu.ARROW_LEFT, Emu.ARROW_LEFT, Emu.ARROW_LEFT, Emu.ARROW_LEFT, Emu.ARROW_LEFT);
        assertEquals("", TextInput.text);
        assertEquals(-1, Game.stateTable[15][1]);
        // A first letter is a capital; a second press of the key within half a second takes the
        // next letter, and cycling past the key's last one switches the case.
        Emu.press('4', '4', '3', '3');
        assertEquals("He", TextInput.text);
        Emu.press('2', '2', '2', '2', '2');
        assertEquals("HeA", TextInput.text);
        Emu.press(Emu.ARROW_LEFT);
        assertEquals("He", TextInput.text);
        Emu.go(36, Emu.LEFT_SOFT);
        assertEquals("He", Game.highScores[0][1]);
        assertEquals("He", Game.texts[18]);
        DataInputStream saved = Emu.record("RDucks1");
        saved.readBoolean();
        saved.readByte();
        assertEquals("He", saved.readUTF());
        saved = Emu.record("RDucks2");
        assertEquals("He", saved.readUTF());
        assertEquals("500", saved.readUTF());
    }
}
