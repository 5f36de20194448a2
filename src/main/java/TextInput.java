public final class TextInput extends Game {

    static boolean upperCase;
    static String text;
    static long nextKeyTime;
    static final String keyLetters[] = {" 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    static int maxLength;
    static boolean multiTap;

    private static void loadFonts() {
        byte[] aByte0 = stateTable[state];
        aByte0[1] = (byte) ((multiTap ? text.length() == maxLength : text.length() > 0) ? 66 : -1);
        aByte0[2] = 22;
        markDirty();
    }

    static void setText(String text, int maxLength, boolean multiTapInput) {
        if (text == null) {
            text = new String();
        }
        TextInput.text = text;
        TextInput.maxLength = maxLength;
        multiTap = multiTapInput;
        lines[selections[state]] = text;
        loadFonts();
    }

    static boolean releaseImage(int keyCode) {
        boolean handled = false;
        try {
            if (keyCode >= 48 && keyCode <= 57) {
                handled = true;
                boolean replaced = false;
                int i;
                if (nextKeyTime > gameTime && (i = keyLetters[keyCode - 48].indexOf(Character.toLowerCase(text.charAt(text.length() - 1)))) >= 0) {
                    replaced = true;
                    if (!multiTap) {
                        i++;
                        if (i + 1 > keyLetters[keyCode - 48].length()) {
                            i = 0;
                            upperCase = !upperCase;
                        }
                    }
                    char c = keyLetters[keyCode - 48].charAt(i);
                    if (upperCase) {
                        c = Character.toUpperCase(c);
                    }
                    text = new StringBuffer().append(text.substring(0, text.length() - 1)).append(c).toString();
                }
                if (!replaced) {
                    upperCase = text.length() == 0;
                    char c = keyLetters[keyCode - 48].charAt(multiTap ? keyLetters[keyCode - 48].length() - 1 : 0);
                    if (upperCase) {
                        c = Character.toUpperCase(c);
                    }
                    text = new StringBuffer().append(text).append(c).toString();
                }
                nextKeyTime = gameTime + (keyCode >= 50 && !multiTap ? 500 : 0);
                if (text.length() > maxLength) {
                    text = text.substring(0, maxLength);
                    nextKeyTime = gameTime;
                }
            } else {
                nextKeyTime = gameTime;
                if (keyCode == 2 || keyCode == 16777215) {
                    handled = true;
                    text = text.substring(0, text.length() - 1);
                }
            }
            if (handled) {
                loadFonts();
                lines[selections[state]] = text;
            }
        } catch (Exception ex) {
        }
        return handled;
    }

}
