/*
 * Tells a payload's container format from its first bytes. A directory is checked first, then the
 * ZIP, 64-bit ELF and gzip signatures. A gzip file counts only if its decompressed start holds the
 * tar marker. Anything else gives null.
 */
package com.fentatra.generator.payload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * The container format of a payload, told by its magic bytes rather than its name.
 */
public enum PayloadFormat {
    ZIP, TARGZ, ELF64, DIRECTORY;

    /**
     * Null for files of any other format.
     */
    public static PayloadFormat detect(File file) throws IOException {
        if (file.isDirectory()) {
            return DIRECTORY;
        }
        // readHead closes this stream itself. A file shorter than five bytes gives a shorter
        // array, which the length checks below allow for.
        byte[] head = readHead(new FileInputStream(file), 5);
        if (head.length >= 4 && head[0] == 'P' && head[1] == 'K' && (head[2] == 3 || head[2] == 5)) {
            return ZIP;
        }
        if (head.length == 5 && head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F' && head[4] == 2) {
            return ELF64;
        }
        // The masks are needed because Java bytes are signed, so 0x8b read raw would be negative
        // and never equal the literal.
        if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
            // A tar header carries "ustar" at offset 257
            byte[] tarHead;
            try (FileInputStream fileIn = new FileInputStream(file)) {
                // readHead closes the gzip stream, and the outer try also closes the file stream.
                tarHead = readHead(new GZIPInputStream(fileIn), 262);
            }
            // Fewer than 262 decompressed bytes means no tar header, so such a file falls through
            // to null.
            if (tarHead.length == 262 && new String(tarHead, 257, 5, StandardCharsets.US_ASCII).equals("ustar")) {
                return TARGZ;
            }
        }
        return null;
    }

    private static byte[] readHead(InputStream in, int length) throws IOException {
        try (InputStream is = in) {
            byte[] head = new byte[length];
            int read = 0;
            int n;
            // A single read may return fewer bytes than asked. The loop keeps reading until the
            // length is reached or the stream ends.
            while (read < length && (n = is.read(head, read, length - read)) > 0) {
                read += n;
            }
            return Arrays.copyOf(head, read);
        }
    }
}
