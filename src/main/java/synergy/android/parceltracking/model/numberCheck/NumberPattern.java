/*
 * Cleans, uppercases and spaces tracking numbers typed into an Editable, and matches a number
 * against a mask. In the mask, 'a' stands for a letter, 'n' for a digit, 'x' for either, a space
 * for a separator, and any other character for itself. match reports how far both strings got and
 * how many mask positions remain, which lets callers accept numbers still being typed.
 */
package synergy.android.parceltracking.model.numberCheck;

import android.text.Editable;

@SuppressWarnings("Convert2Lambda")
public class NumberPattern {

    public static void removeIllegalCharsAndSpacers(Editable trackingNumber) {
        // Walks backwards so that deleting a character never shifts indices still to be visited.
        for (int i = trackingNumber.length() - 1; i >= 0; i--) {
            if (!isNumberChar(trackingNumber.charAt(i))) {
                trackingNumber.delete(i, i + 1);
            }
        }
    }

    public static void toUpperCase(Editable trackingNumber) {
        for (int i = trackingNumber.length() - 1; i >= 0; i--) {
            char c = trackingNumber.charAt(i);
            char cap = Character.toUpperCase(c);
            if (c != cap) {
                trackingNumber.replace(i, i + 1, String.valueOf(cap));
            }
        }
    }

    /**
     * Letters are uppercased first; spaces are dropped along with every other character that is
     * not a letter or digit.
     */
    public static String clearFromIllegalChars(CharSequence table) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < table.length(); i++) {
            char c = Character.toUpperCase(table.charAt(i));
            if (!isSpacer(c) && isNumberChar(c)) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Inserts each mask space at its index, so mask "aa nnn" turns "AB123" into "AB 123"; a number
     * that already holds that space gets a second one. The loop bound rereads the length, which
     * grows with each insert.
     */
    public static void format(Editable trackingNumber, String inputPattern) {
        for (int i = 0; i < inputPattern.length() && i < trackingNumber.length(); i++) {
            char check = inputPattern.charAt(i);
            if (isSpacer(check)) {
                trackingNumber.insert(i, String.valueOf(check));
            }
        }
    }

    /**
     * Stops at the first mismatch or when either string ends. Spaces in the mask are skipped, but
     * a space in the number never matches. Example: mask "aa nnn" and "AB12" end with numberPos 4,
     * patternPos 5 and patternLeft 1.
     */
    public static MatchResult match(String pattern, String str) {
        MatchResult r = new MatchResult();
        while (r.patternPos < pattern.length() && r.numberPos < str.length()) {
            char chPattern = pattern.charAt(r.patternPos);
            if (isSpacer(chPattern)) { // Игнорируем разделители
                r.patternPos++;
            } else if (matches(chPattern, str.charAt(r.numberPos))) {
                r.patternPos++;
                r.numberPos++;
            } else {
                break;
            }
        }
        for (int i = r.patternPos; i < pattern.length(); i++) {
            if (!isSpacer(pattern.charAt(i))) {
                r.patternLeft++;
            }
        }
        return r;
    }

    private static boolean matches(char patternChar, char ch) {
        // Uppercasing lets a literal 'R' in the mask match 'r'.
        ch = Character.toUpperCase(ch);
        switch (patternChar) {
            // For letters
            case 'a':
                return 'A' <= ch && ch <= 'Z';
            // For numbers and letters
            case 'x':
                return Character.isDigit(ch) || 'A' <= ch && ch <= 'Z';
            // For numbers
            case 'n':
                return Character.isDigit(ch);
            default:
                return patternChar == ch;
        }
    }

    private static boolean isSpacer(char ch) {
        return ch == ' ';
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, while letters are limited to ASCII.
     */
    private static boolean isNumberChar(char c) {
        return 'a' <= c && c <= 'z'
                || 'A' <= c && c <= 'Z'
                || Character.isDigit(c);
    }

    public static class MatchResult {
        public int patternPos;
        public int numberPos;
        public int patternLeft;
    }
}
