package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Byte array encodings for data: hex (MD5 ETags, keys, hashes), base64 (request bodies) and ints.
 */
public class ByteArrayUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteArrayUtils() {
    }

    /**
     * Reads hex digits of either case, two per byte.
     */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new FentatraException("Invalid hex string (odd length): " + hex.length() + " chars");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new FentatraException("Invalid hex string: non-hex character at " + 2 * i);
            }
            result[i] = (byte) (high << 4 | low);
        }
        return result;
    }

    /**
     * @return Two lower-case hex digits per byte.
     */
    public static String toHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            result[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            result[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(result);
    }

    public static byte[] fromBase64(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    /**
     * @return The 4 bytes of this int, big-endian.
     */
    public static byte[] fromInt(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
