package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream, file and classpath resource helpers. Text is UTF-8.
 * <p/>
 * copy(...) and copyToXxx(...) close every stream they are given; the NoClose variants leave them open
 * (e.g. the current entry of a zip or tar stream). A String argument is text to write in copy(String, File),
 * but the name of a classpath resource in copyToByteArray(String) and copyToString(String). Reading a File
 * that does not exist gives null. Except for copy(InputStream, File), IO errors become FentatraExceptions.
 */
public class IOUtils {
    private static final int BUFFER_SIZE = 65536;

    private IOUtils() {
    }

    public static void copy(InputStream in, File out) throws IOException {
        OutputStream os;
        try {
            os = new FileOutputStream(out);
        } catch (IOException e) {
            close(in);
            throw e;
        }
        copyAndClose(in, os);
    }

    public static void copy(byte[] in, File out) {
        try {
            copy(new ByteArrayInputStream(in), out);
        } catch (IOException e) {
            throw new FentatraException("Unable to write " + out.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static void copy(String content, File out) {
        copy(content.getBytes(StandardCharsets.UTF_8), out);
    }

    public static void copy(File in, File out) {
        try {
            copy(new FileInputStream(in), out);
        } catch (IOException e) {
            throw new FentatraException("Unable to copy " + in.getAbsolutePath() + " to " + out.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static void copy(byte[] in, OutputStream out) {
        copy(new ByteArrayInputStream(in), out);
    }

    public static void copy(File in, OutputStream out) {
        try {
            copy(new FileInputStream(in), out);
        } catch (IOException e) {
            close(out);
            throw new FentatraException("Unable to read " + in.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static void copy(InputStream in, OutputStream out) {
        try {
            copyAndClose(in, out);
        } catch (IOException e) {
            throw new FentatraException("Unable to copy data: " + e.getMessage(), e);
        }
    }

    public static void copyNoClose(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to copy data: " + e.getMessage(), e);
        }
    }

    public static void copyNoClose(byte[] in, OutputStream out) {
        try {
            out.write(in);
        } catch (IOException e) {
            throw new FentatraException("Unable to write data: " + e.getMessage(), e);
        }
    }

    /**
     * @return The file's bytes, or null if it does not exist.
     */
    public static byte[] copyToByteArray(File in) {
        if (!in.isFile()) {
            return null;
        }
        try {
            return copyToByteArray(new FileInputStream(in));
        } catch (IOException e) {
            throw new FentatraException("Unable to read " + in.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static byte[] copyToByteArray(InputStream in) {
        try {
            return copyToByteArrayNoClose(in);
        } finally {
            close(in);
        }
    }

    /**
     * @param resource The classpath resource, e.g. "generator/busybox/inittab".
     */
    public static byte[] copyToByteArray(String resource) {
        InputStream in = IOUtils.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new FentatraException("Unable to find resource: " + resource);
        }
        return copyToByteArray(in);
    }

    public static byte[] copyToByteArrayNoClose(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyNoClose(in, out);
        return out.toByteArray();
    }

    /**
     * Reads up to size bytes (fewer if the stream ends first).
     */
    public static byte[] copyToByteArrayNoClose(InputStream in, int size) {
        byte[] result = new byte[size];
        int read = 0;
        try {
            int n;
            while (read < size && (n = in.read(result, read, size - read)) != -1) {
                read += n;
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to read data: " + e.getMessage(), e);
        }
        if (read == size) {
            return result;
        }
        byte[] shorter = new byte[read];
        System.arraycopy(result, 0, shorter, 0, read);
        return shorter;
    }

    /**
     * @return The file's text, or null if it does not exist.
     */
    public static String copyToString(File in) {
        return StringUtils.toUtf8String(copyToByteArray(in));
    }

    public static String copyToString(InputStream in) {
        return StringUtils.toUtf8String(copyToByteArray(in));
    }

    /**
     * Reads up to size bytes and closes the stream.
     */
    public static String copyToString(InputStream in, int size) {
        try {
            return StringUtils.toUtf8String(copyToByteArrayNoClose(in, size));
        } finally {
            close(in);
        }
    }

    /**
     * @param resource The classpath resource, e.g. "vmdk/vmdk.template".
     */
    public static String copyToString(String resource) {
        return StringUtils.toUtf8String(copyToByteArray(resource));
    }

    /**
     * Closes quietly: null and close errors are ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
        } finally {
            close(in);
            close(out);
        }
    }
}
