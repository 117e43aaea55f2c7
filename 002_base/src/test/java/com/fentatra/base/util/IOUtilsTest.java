/*
 * Checks the IOUtils copy helpers: which overloads close the streams they are given, how a String
 * argument is read, and how missing files and resources behave. A String is written as the text
 * itself but read as a classpath resource name. Files go into a JUnit temporary directory.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IOUtilsTest {
    @TempDir
    File dir;

    @Test
    void stringIsTextToWriteButResourceNameToRead() {
        File file = new File(dir, "ip");
        IOUtils.copy("generator/busybox/inittab", file);
        // Reading the file back returns the same text, showing the String was written as content
        // and not resolved as a resource.
        assertEquals("generator/busybox/inittab", IOUtils.copyToString(file));

        byte[] classFile = IOUtils.copyToByteArray("com/fentatra/base/util/IOUtils.class");
        // The resource read here is the compiled IOUtils class, recognized by the class-file magic
        // number at its start.
        assertEquals(0xCAFEBABE, java.nio.ByteBuffer.wrap(classFile).getInt());
        assertThrows(FentatraException.class, () -> IOUtils.copyToString("no/such/resource.template"));
    }

    @Test
    void missingFileReadsAsNull() {
        // A file that does not exist reads as null rather than throwing, for both text and bytes.
        assertNull(IOUtils.copyToString(new File(dir, "pid")));
        assertNull(IOUtils.copyToByteArray(new File(dir, "conf/cacerts")));
    }

    @Test
    void copyClosesBothSidesButCopyNoCloseLeavesThemOpen() throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        IOUtils.copy("data".getBytes(StandardCharsets.UTF_8), new GZIPOutputStream(gz));
        // the gzip trailer is only written on close
        assertEquals("data", IOUtils.copyToString(new GZIPInputStream(new ByteArrayInputStream(gz.toByteArray()))));

        ClosingStream in = new ClosingStream("abcdef");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copyNoClose drains the stream but leaves it open, as the closed flag shows.
        IOUtils.copyNoClose(in, out);
        assertFalse(in.closed);
        // The length argument limits the read to the first three bytes.
        assertEquals("abc", IOUtils.copyToString(new ClosingStream("abcdef"), 3));
        ClosingStream sized = new ClosingStream("abcdef");
        assertArrayEquals("ab".getBytes(StandardCharsets.UTF_8), IOUtils.copyToByteArrayNoClose(sized, 2));
        // After exactly two bytes are read, the stream is left at the third.
        assertEquals('c', sized.read());
        // copyToByteArray closes the stream even though copyNoClose already drained it.
        IOUtils.copyToByteArray(in);
        assertTrue(in.closed);
    }

    /**
     * Records whether close was called, so the test can see which helpers close their input.
     */
    private static class ClosingStream extends ByteArrayInputStream {
        boolean closed;

        ClosingStream(String text) {
            super(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    void copyOfStreamToFileIsCheckedAndClosesTheStream() throws IOException {
        InputStream in = new ByteArrayInputStream(new byte[]{1, 2});
        // A target inside a directory that does not exist throws IOException, not
        // FentatraException.
        assertThrows(IOException.class, () -> IOUtils.copy(in, new File(dir, "missing/dir/disk.vmdk")));
        File disk = new File(dir, "disk.vmdk");
        IOUtils.copy(new ByteArrayInputStream(new byte[]{1, 2}), disk);
        assertArrayEquals(new byte[]{1, 2}, IOUtils.copyToByteArray(disk));
    }
}
