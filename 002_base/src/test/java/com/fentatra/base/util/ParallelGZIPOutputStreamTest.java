/*
 * Checks that ParallelGZIPOutputStream produces gzip data that the JDK's GZIPInputStream decodes
 * back to exactly the original bytes. The input is just over 3 MB and is written through both the
 * array write and the single-byte write.
 */
package com.fentatra.base.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class ParallelGZIPOutputStreamTest {
    @Test
    void writesGzipThatReadsBackAcrossManyBlocks() throws Exception {
        // The size of 3 MB plus 17 bytes makes the input large and leaves an odd remainder at the
        // end. Zeroing every third byte of the random data gives the compressor some repetition to
        // work on.
        byte[] data = new byte[3 * 1024 * 1024 + 17];
        new Random(42).nextBytes(data);
        for (int i = 0; i < data.length; i += 3) {
            data[i] = 0;
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (ParallelGZIPOutputStream out = new ParallelGZIPOutputStream(gz)) {
            // The writes split at 1000 and 1001, so one run covers an offset/length write, a
            // single-byte write and one large write of the remaining bytes. Closing the stream in
            // try-with-resources completes it before gz is read back.
            out.write(data, 0, 1000);
            out.write(data[1000]);
            out.write(data, 1001, data.length - 1001);
        }
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz.toByteArray()))) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                back.write(buf, 0, n);
            }
        }
        assertArrayEquals(data, back.toByteArray());
    }
}
