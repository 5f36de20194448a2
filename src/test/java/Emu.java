import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Runs the MIDlet in-process under MicroEmulator's Headless and presses keys as a user does. */
class Emu {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8', ARROW_LEFT = -3;
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts the game with the shipped descriptor, each name/value pair replacing a property (null drops it). */
    static void start(String... properties) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("src/main/hexagons.jad")), "UTF-8");
        for (int i = 0; i < properties.length; i += 2) {
            jad = jad.replaceAll("(?m)^" + properties[i] + ":.*\n", "");
            if (properties[i + 1] != null) {
                jad += properties[i] + ": " + properties[i + 1] + "\n";
            }
        }
        File file = File.createTempFile("hexagons", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes("UTF-8"));
        System.setOut(new PrintStream(out, true, "UTF-8"));
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", file.getPath(), "App" });
        await(4);
    }

    /** Waits until the game has settled in the state. */
    static void await(int state) {
        long end = System.currentTimeMillis() + 10000;
        while ((Game.state != state || Game.nextState != state) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        sleep(120);
        assertEquals(state, Game.state);
    }

    /** Presses the keys one at a time, each once the game has taken the one before. */
    static void press(int... keys) {
        for (int key : keys) {
            while (Game.pendingKey != 0xFFFFFF || Game.state != Game.nextState) {
                sleep(10);
            }
            Game.setPendingKey(key);
            while (Game.pendingKey != 0xFFFFFF) {
                sleep(10);
            }
            sleep(120);
        }
    }

    /** Presses the keys and waits for the state. */
    static void go(int state, int... keys) {
        press(keys);
        await(state);
    }

    /** Moves the list selection down to the item that leads to the target, fires, and waits for the state. */
    static void pick(int target, int state) {
        select(target);
        go(state, FIRE);
    }

    static void select(int target) {
        byte[] row = Game.stateTable[Game.state];
        int count = (row.length - 4) / 2;
        int index = 0;
        while (row[4 + index * 2] != target) {
            index++;
        }
        for (int i = (index - Game.selections[Game.state] + count) % count; i > 0; i--) {
            press(DOWN);
        }
    }

    /** From the main menu into a new game's board, past the "Level 1" card. */
    static void newGame() {
        pick(7, 19);
        go(8, FIRE);
        press(FIRE);
        settle();
    }

    /** Colours the board so that no two neighbours match, then gives cells 38 and 39 colour 6:
     * swapping 40 with 41 then lines up 38, 39 and 40. */
    static void pattern() {
        for (int i = 0; i < 81; i++) {
            short[] cell = GameBoard.cells[i];
            cell[0] = (short) ((i % 9 + 2 * (i / 9)) % 7);
        }
        GameBoard.cells[38][0] = 6;
        GameBoard.cells[39][0] = 6;
    }

    /** Plays a new game that runs out of moves with the score, up to the game over screen. */
    static void gameOver(int score) {
        newGame();
        GameBoard.score = score;
        GameBoard.nextPhase = 9;
        sleep(200);
        go(32, FIRE);
    }

    /** Waits for the board to take input again. */
    static void settle() {
        long end = System.currentTimeMillis() + 10000;
        while ((GameBoard.phase != 2 || GameBoard.nextPhase != 2) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(2, GameBoard.phase);
    }

    static String screen() {
        return String.join(" ", Game.lines);
    }

    static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Calls a private static method of the game by its name. */
    static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
