/*
 * Checks the hex, base64 and big-endian int helpers of ByteArrayUtils.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import java.security.MessageDigest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ByteArrayUtilsTest {
    @Test
    void hexRoundTripsAnMd5ETag() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest("payload".getBytes("UTF-8"));
        // An MD5 digest is 16 bytes, so its hex form is 32 lowercase characters, and fromHex also
        // takes the uppercase form.
        String eTag = ByteArrayUtils.toHex(md5);
        assertEquals(32, eTag.length());
        assertEquals(eTag.toLowerCase(), eTag);
        assertArrayEquals(md5, ByteArrayUtils.fromHex(eTag));
        assertArrayEquals(md5, ByteArrayUtils.fromHex(eTag.toUpperCase()));
        // An odd number of digits throws instead of giving a partial array, and so do non-hex
        // characters.
        assertThrows(FentatraException.class, () -> ByteArrayUtils.fromHex("abc"));
        assertThrows(FentatraException.class, () -> ByteArrayUtils.fromHex("zz"));
    }

    @Test
    void base64AndIntEncodings() {
        // Base64 text decodes to the raw bytes, here a small JSON object.
        assertArrayEquals("{\"limit\":1}".getBytes(), ByteArrayUtils.fromBase64("eyJsaW1pdCI6MX0="));
        // big-endian, as in the VHD footer
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, ByteArrayUtils.fromInt(0x12345678));
    }
}
