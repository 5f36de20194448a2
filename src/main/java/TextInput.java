/*
 * Multi-tap text entry on the phone keypad for the current Game state. A press of the key that
 * produced the last character, made within 500 ms, cycles that character through the key's
 * letters; otherwise a new character is appended. Each change is copied into Game.lines at the row
 * chosen by selections[state], and the state's soft-key row is refreshed.
 */
import javax.microedition.lcdui.Canvas;

public final class TextInput extends Game {

    static boolean upperCase;
    static String text;
    /**
     * Game time until which a press of the same key replaces the last character instead of
     * appending.
     */
    static long nextKeyTime;
    /**
     * Indexed by digit; each cycle ends with the digit itself, which digit-only input picks.
     */
    static final String keyLetters[] = {" 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    static int maxLength;
    static boolean digitsOnly;

    private static void updateSoftKeys() {
        byte[] row = stateTable[state];
        // Soft-key slot 1 gets 66 when input is acceptable, else -1: digit-only text must be
        // exactly maxLength long, other text merely non-empty.
        row[1] = (byte) ((digitsOnly ? text.length() == maxLength : text.length() > 0) ? 66 : -1);
        row[2] = 22;
        markDirty();
    }

    static void setText(String text, int maxLength, boolean digitsOnlyInput) {
        // A null text becomes an empty string before it is stored and mirrored.
        if (text == null) {
            text = new String();
        }
        TextInput.text = text;
        TextInput.maxLength = maxLength;
        digitsOnly = digitsOnlyInput;
        lines[selections[state]] = text;
        updateSoftKeys();
    }

    static boolean typeKey(int keyCode) {
        boolean handled = false;
        try {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                handled = true;
                boolean replaced = false;
                int i;
                // The last character is looked up in this key's letters only while the window is
                // open; a miss falls through to appending.
                if (nextKeyTime > gameTime && (i = keyLetters[keyCode - Canvas.KEY_NUM0].indexOf(Character.toLowerCase(text.charAt(text.length() - 1)))) >= 0) {
                    replaced = true;
                    // In digit mode the index stays put, so the same digit is rewritten.
                    if (!digitsOnly) {
                        i++;
                        // Passing the end wraps and flips case: key 2 cycles a, b, c, 2, then
                        // index 4 of length 4 wraps to a in the other case.
                        if (i + 1 > keyLetters[keyCode - Canvas.KEY_NUM0].length()) {
                            i = 0;
                            upperCase = !upperCase;
                        }
                    }
                    char c = keyLetters[keyCode - Canvas.KEY_NUM0].charAt(i);
                    if (upperCase) {
                        c = Character.toUpperCase(c);
                    }
                    text = new StringBuffer().append(text.substring(0, text.length() - 1)).append(c).toString();
                }
                if (!replaced) {
                    // A fresh character is upper case only at the start of the text.
                    upperCase = text.length() == 0;
                    char c = keyLetters[keyCode - Canvas.KEY_NUM0].charAt(digitsOnly ? keyLetters[keyCode - Canvas.KEY_NUM0].length() - 1 : 0);
                    if (upperCase) {
                        c = Character.toUpperCase(c);
                    }
                    text = new StringBuffer().append(text).append(c).toString();
                }
                // Keys 0 and 1 and digit-only input get no window, so every press appends.
                nextKeyTime = gameTime + (keyCode >= Canvas.KEY_NUM2 && !digitsOnly ? 500 : 0);
                // Overflow trims back to maxLength and closes the window at once.
                if (text.length() > maxLength) {
                    text = text.substring(0, maxLength);
                    nextKeyTime = gameTime;
                }
            } else {
                nextKeyTime = gameTime;
                // LEFT or 0xFFFFFF deletes the last character; any other key only closes the
                // window.
                if (keyCode == Canvas.LEFT || keyCode == 0xFFFFFF) {
                    handled = true;
                    text = text.substring(0, text.length() - 1);
                }
            }
            if (handled) {
                updateSoftKeys();
                lines[selections[state]] = text;
            }
        } catch (Exception ex) {
        }
        return handled;
    }

}
