/*
 * Starts the game once and walks the main menu in name order: the start and sound question, the
 * settings toggles, and the about and full version screens, each test returning to the main menu
 * (6).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void a_startShowsLogoSoundQuestionThenMainMenu() {
        // By the time state 4 settles, lastStateTime must be at least 1500.
        assertTrue(Game.lastStateTime >= 1500);
        assertTrue(ScoreService.loaded);
        assertEquals("Ещё игры", Game.texts[83]);
        // Entry 5 of a state's row in stateTable holds the index of its text.
        assertEquals("Включить звук?", Game.texts[Game.stateTable[4][5]]);
        Emu.go(6, Emu.LEFT_SOFT);
        // Answering the sound question with the left soft key sets selection 1 in state 13.
        assertEquals(1, Game.selections[13]);
        assertEquals("Играть Рекорды Ещё игры Сказать другу Настройки Об игре Полная версия Выход",
                Emu.screen());
    }

    @Test
    public void b_settingsToggleSoundAndVibration() throws Exception {
        Emu.pick(11, 11);
        // FIRE on the first settings line turns sound off: selection 0 and "Звук: выкл".
        Emu.press(Emu.FIRE);
        assertEquals(0, Game.selections[13]);
        assertEquals("Звук: выкл", Game.lines[0]);
        // DOWN moves to the vibration line and RIGHT turns it on.
        Emu.press(Emu.DOWN, Emu.RIGHT);
        assertEquals(1, Game.selections[14]);
        assertEquals("Вибрация: вкл", Game.lines[1]);
        // After the boolean, the settings byte of RDucks1 reads 1.
        DataInputStream saved = Emu.record("RDucks1");
        saved.readBoolean();
        assertEquals(1, saved.readByte());
        Emu.go(6, Emu.RIGHT_SOFT);
    }

    @Test
    public void c_aboutShowsNameVersionAndVendor() {
        Emu.pick(10, 10);
        assertEquals("Шестиугольники Версия 1.0.0 Games graphics and media", Emu.screen());
        Emu.go(6, Emu.RIGHT_SOFT);
    }

    @Test
    public void d_fullVersionScreen() {
        Emu.pick(60, 60);
        assertTrue(Emu.screen().startsWith("В полной версии 13 уровней"));
        // A left soft entry of -1 means that key does nothing on this screen.
        assertEquals(-1, Game.stateTable[60][1]);
        Emu.go(6, Emu.RIGHT_SOFT);
    }
}
