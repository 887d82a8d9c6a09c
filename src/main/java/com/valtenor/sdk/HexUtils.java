/*
 * Converts byte arrays to uppercase hex text, optionally reversing byte order and following each
 * byte with spaces, and parses such text back while skipping spaces.
 */
package com.valtenor.sdk;

class HexUtils
{
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    
    public static String toHexString(byte[] bytes, boolean reversed) {
        return toHexString(bytes, reversed, 0);
    }

    /**
     * Each byte takes two digits plus spaceCount spaces, trailing ones included: {0x1A, 0x2B} with
     * one space gives "1A 2B ", or "2B 1A " when reversed. A negative count becomes zero, and null
     * input gives null.
     */
    public static String toHexString(byte[] bytes, boolean reversed, int spaceCount) {
        if (bytes == null) {
            return null;
        }

        if (spaceCount < 0) {
            spaceCount = 0;
        }

        int i = bytes.length - 1;
        char[] chars = new char[bytes.length * (2 + spaceCount)];
        if (!reversed) {
            for (i = 0; i < bytes.length; ++i) {
                int b = bytes[i] & 0xFF;
                int ix = i * (2 + spaceCount);
                chars[ix] = HEX_CHARS[b >>> 4];
                chars[ix + 1] = HEX_CHARS[b & 0x0F];
                for (int j = 0; j < spaceCount; j++) {
                    chars[ix + 2 + j] = ' ';
                }
            }
        } else {
            for (i = bytes.length - 1; i >= 0; --i) {
                int b = bytes[i] & 0xFF;
                // The output slot counts from the end of the array, so the last byte is written
                // first.
                int ix = (bytes.length - 1 - i) * (2 + spaceCount);
                chars[ix] = HEX_CHARS[b >>> 4];
                chars[ix + 1] = HEX_CHARS[b & 0x0F];
                for (int j = 0; j < spaceCount; j++) {
                    chars[ix + 2 + j] = ' ';
                }
            }
        }
        return new String(chars);
    }

    /**
     * Defaults to forward order with one space after each byte.
     */
    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, false, 1);
    }

    public static byte[] fromHexString(String hexString) {
        int length = hexString.length();
        // Sized for text with no spaces. For "1A 2B ", six characters leave room for three bytes
        // but only two are filled, and the copy below trims the array to two.
        byte[] bytes = new byte[length / 2];

        int index = 0;
        for (int i = 0; i < length; i++) {
            if (hexString.charAt(i) == ' ')
                continue;
            // Each pair is read high nibble then low, and i is advanced past the second digit;
            // spaces are skipped only between pairs, not inside one.
            int d = Character.digit(hexString.charAt(i), 16) << 4;
            d += Character.digit(hexString.charAt(++i), 16);
            bytes[index++] = (byte) d;
        }

        // trim the unused bytes left by skipped spaces
        byte[] result;
        if (index != bytes.length) {
            result = new byte[index];
            System.arraycopy(bytes, 0, result, 0, index);
        } else {
            result = bytes;
        }

        return result;
    }
}
