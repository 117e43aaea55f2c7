package com.fentatra.client.core.instance;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.AsyncLogs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.settings.ServiceFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Logs read from an Instance's log file.
 */
public final class FileLogs extends AsyncLogs {
    /**
     * The file from which the logs are read.
     */
    private final File logFile;
    /**
     * The file where the last retrieved position of {@link #logFile} is stored.
     */
    private final File posFile;
    /**
     * The last retrieved position of {@link #logFile}.
     */
    private long position;
    /**
     * The reader used to read from {@link #logFile}.
     */
    private RandomAccessFile reader;
    /**
     * The buffer used to accumulate log lines.
     */
    private ByteArrayOutputStream lineBuffer;

    /**
     * Creates a new FileLogs.
     *
     * @param instanceLogFile The file from which to read to the logs.
     * @param positionFile    The file where the last retrieved position of the
     *                        log file is stored.
     */
    private FileLogs(final File instanceLogFile, final File positionFile) {
        logFile = instanceLogFile;
        posFile = positionFile;
    }

    /**
     * Creates a new FileLogs for the given Instance.
     *
     * @param instanceDir The directory where all Instance-specific files are stored.
     * @param i           The Service Filter of the Instance.
     * @return The created FileLogs.
     */
    public static FileLogs forInstance(final File instanceDir, final ServiceFilter i) {
        ShellUtils.mkdir(instanceDir);
        return new FileLogs(new File(instanceDir, i + ".logs"),
            new File(instanceDir, i + ".logs.pos"));
    }

    /**
     * Gets the absolute path of the Logs.
     *
     * @return The absolute path of the Logs.
     */
    public final String getLogPath() {
        try {
            return logFile.getCanonicalPath();
        } catch (IOException e) {
            throw new FentatraException("Unable to get Logs for Instance", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void init(final boolean follow,
                              final LogsListener listener)
        throws Exception {
        // Initialize position in log file
        if (posFile.isFile()) {
            long bytes = Long.valueOf(
                IOUtils.copyToString(new FileInputStream(posFile)));
            // Resume up to 4 KB before the saved position
            position = Math.max(0, bytes - 4 * 1024);
        } else {
            position = 0;
        }

        // Initialize reader, retrying until the log file exists
        do {
            try {
                reader = new RandomAccessFile(logFile, "r");
                reader.seek(position);
            } catch (FileNotFoundException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw ie;
                }
                reader = null;
            }
        } while (reader == null);

        // Initialize line buffer
        lineBuffer = new ByteArrayOutputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void poll(final boolean follow,
                              final LogsListener listener) throws Exception {
        // Poll for available log lines
        if (logFile.length() > position) {
            byte[] buffer = new byte[4 * 1024];
            int len;
            while (isRunning() && (len = reader.read(buffer)) != -1) {
                for (int i = 0; i < len; i++) {
                    switch (buffer[i]) {
                        case '\r':
                            // Ignore carriage return character to keep the
                            // Unix-alike
                            break;
                        case '\n':
                            listener.onInfoLine(lineBuffer.toString("UTF-8"));
                            lineBuffer.reset();
                            break;
                        default:
                            lineBuffer.write(buffer[i]);
                            break;
                    }
                }
            }
            position = reader.getFilePointer();
        }

        // Wait if following
        if (follow) {
            try {
                // Wait for a while
                Thread.sleep(500);
                return;
            } catch (InterruptedException ignored) {
            }
        }
        // Stop if not following or interrupted
        stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void savePosition() throws Exception {
        FileWriter writer = null;
        try {
            writer = new FileWriter(posFile);
            writer.append(Long.toString(position));
        } finally {
            IOUtils.close(writer);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void closeReader() {
        IOUtils.close(reader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final FileLogs that = (FileLogs) o;

        if (position != that.position) {
            return false;
        }
        if (!logFile.equals(that.logFile)) {
            return false;
        }
        if (!posFile.equals(that.posFile)) {
            return false;
        }
        if (reader != null ? !reader.equals(that.reader) :
            that.reader != null) {
            return false;
        }
        return lineBuffer != null ? lineBuffer.equals(that.lineBuffer) :
            that.lineBuffer == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + logFile.hashCode();
        result = 31 * result + posFile.hashCode();
        result = 31 * result + (int) (position ^ position >>> 32);
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        result = 31 * result +
            (lineBuffer != null ? lineBuffer.hashCode() : 0);
        return result;
    }
}
