/*
 * Shifts each printable ASCII character (codes 33 to 126) of a CharBuffer forward or back by
 * amounts taken from a key, wrapping within those 94 codes, and leaves all other characters alone.
 * scramble and unscramble differ only in the sign of the shift, so using the same key restores the
 * text.
 */
package unnamed;

public final class TextScrambler {

    public static String key;

    public static void scramble(CharBuffer chars, String key) {
        applyKey(chars, key, true);
    }

    public static void unscramble(CharBuffer chars, String key) {
        applyKey(chars, key, false);
    }

    /**
     * Each shift is a key character's hex value (0 to 15, other characters 0) plus keyIndexDelta
     * (10 to 41), so at most 56. One wrap then suffices, output stays printable, and the key
     * advances only on printable characters, so both directions agree.
     */
    private static void applyKey(CharBuffer chars, String key, boolean forward) {
        int direction = forward ? 1 : -1;
        int keyLength = key.length();
        int keyInteger = 0;
        for (int i = 0; i < keyLength; i++) {
            int keyCharacter = key.charAt(i);
            if (keyCharacter < 0) {
                keyCharacter += 256;
            }
            keyInteger += keyCharacter;
        }
        // Key "a" sums to 97, and 97 & 31 = 1, so the delta is 11.
        int keyIndexDelta = 10 + (keyInteger & 0x1f);
        int keyIndex = 0;
        int remainingKeys = chars.length();
        for (int index = 0; index < remainingKeys; index++) {
            int charIntegerValue = chars.charAt(index);
            if (charIntegerValue < 0) {
                charIntegerValue += 256;
            }
            if (charIntegerValue >= 33 && charIntegerValue <= 126) {
                // The key must be non-empty whenever the text holds a printable character, or
                // charAt(0) throws.
                int keyCharacterInteger = key.charAt(keyIndex);
                if (keyCharacterInteger < 0) {
                    keyCharacterInteger += 256;
                }
                int keyValue = 0;
                if (keyCharacterInteger >= 48 && keyCharacterInteger <= 57) {
                    keyValue = keyCharacterInteger - 48;
                } else if (keyCharacterInteger >= 97 && keyCharacterInteger <= 102) {
                    keyValue = keyCharacterInteger + 10 - 97;
                } else if (keyCharacterInteger >= 65 && keyCharacterInteger <= 70) {
                    keyValue = keyCharacterInteger + 10 - 65;
                }
                // With key "a", the shift is 10 + 11 = 21: 'A' (65) becomes 86, and '~' (126)
                // gives 147 - 94 = 53; undoing it, 53 - 21 = 32 wraps back to 126.
                int finalCharacterValue = charIntegerValue + (keyValue + keyIndexDelta) * direction;
                if (finalCharacterValue > 126) {
                    finalCharacterValue -= 94;
                } else if (finalCharacterValue < 33) {
                    finalCharacterValue += 94;
                }
                char ch = (char) finalCharacterValue;
                chars.setCharAt(index, ch);
                keyIndex++;
                if (keyIndex > keyLength - 1) {
                    keyIndex = 0;
                }
            }
        }
    }

    /**
     * Pads on the right, so 255 gives "ff000000".
     */
    public static String toPaddedHex(int integerInput) {
        String hexString = Integer.toHexString(integerInput);
        int currentStringLength = hexString.length();
        if (currentStringLength > 8) {
            hexString = hexString.substring(0, 8);
        } else if (currentStringLength < 8) {
            for (int gap = 0; gap < 8 - currentStringLength; gap++) {
                hexString = new StringBuffer().append(hexString).append('0').toString();
            }
        }
        return hexString;
    }

}
