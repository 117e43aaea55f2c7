/*
 * Computes a CRC32 over a byte array or an entire stream and returns it as a signed int.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC32 checksums.
 */
public class ChecksumUtils {
    private ChecksumUtils() {
    }

    public static int crc32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        // getValue() is 0 to 2^32-1; the cast keeps the low 32 bits, so 0xFFFFFFFF becomes -1.
        return (int) crc32.getValue();
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static int crc32(InputStream in) {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[65536];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                crc32.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to compute checksum: " + e.getMessage(), e);
        } finally {
            // Runs on success and on read failure, so the stream is closed either way.
            IOUtils.close(in);
        }
        return (int) crc32.getValue();
    }
}
