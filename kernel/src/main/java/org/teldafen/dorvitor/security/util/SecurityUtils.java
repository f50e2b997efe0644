package org.teldafen.dorvitor.security.util;

/**
 * Hex and password helpers for the security accessors.
 */
public class SecurityUtils {

    private static final char[] sHex = "0123456789abcdef".toCharArray();

    /** Lowercase hex, two digits a byte. */
    public static String toHexString(byte[] aBytes) {
        char[] result = new char[aBytes.length * 2];
        for (int i = 0; i < aBytes.length; i++) {
            // The & 0xf after the shift removes sign extension, so byte -1 (0xff) gives "ff".
            result[2 * i] = sHex[(aBytes[i] >> 4) & 0xf];
            result[2 * i + 1] = sHex[aBytes[i] & 0xf];
        }
        return new String(result);
    }

    public static byte[] fromHexString(String aHex) {
        // An odd trailing digit is ignored, so "abc" gives the single byte 0xab.
        byte[] result = new byte[aHex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // The cast keeps the low 8 bits, so "ff" gives -1.
            result[i] = (byte) Integer.parseInt(aHex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /** The characters of a password; null gives null. */
    public static char[] stringToChar(String aString) {
        return aString == null ? null : aString.toCharArray();
    }
}
