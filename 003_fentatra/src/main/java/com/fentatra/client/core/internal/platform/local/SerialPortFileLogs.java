/*
 * Streams an instance's boot console output, read from a file that keeps growing, to a
 * LogsListener one line at a time, and stores how far it has read in a sidecar position file so
 * that a later run resumes near that point. init must run before poll, because poll reads through
 * the RandomAccessFile and line buffer that init sets up. poll advances the in-memory offset and,
 * in tail mode, sleeps and returns until stopped. finish writes the offset that the next init
 * reads back.
 */
package com.fentatra.client.core.internal.platform.local;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.AsyncLogs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.generator.config.InstanceId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SerialPortFileLogs extends AsyncLogs {
    private final File serialConsole;
    /**
     * Holds the byte offset as decimal text, with nothing else in the file.
     */
    private final File serialConsolePosition; // TODO do log rotation

    /**
     * Byte offset into the console file where the next read starts; poll moves it to the reader's
     * file pointer after each pass.
     */
    private long position;
    private RandomAccessFile reader;
    /**
     * Collects the bytes of the line being read, and is kept across poll calls so a line split
     * between reads is completed later.
     */
    private ByteArrayOutputStream out;

    private SerialPortFileLogs(InstanceId instanceId, File serialConsole, File serialConsolePosition) {
        super(instanceId.getId() + " Boot Logs");

        this.serialConsole = serialConsole;
        this.serialConsolePosition = serialConsolePosition;
    }

    /**
     * Both file names come from the string form of instanceId, so an id printing as "abc" gives
     * "abc.logs" and "abc.logs.pos" inside dir.
     */
    public static SerialPortFileLogs createInDir(File dir, InstanceId instanceId) {
        ShellUtils.mkdir(dir);
        return new SerialPortFileLogs(instanceId, new File(dir, instanceId + ".logs"), new File(dir, instanceId + ".logs.pos"));
    }

    public String getLogsFilePath() {
        try {
            return serialConsole.getCanonicalPath();
        } catch (IOException e) {
            throw new FentatraException("Unable to get Logs for Instance", e);
        }
    }

    @Override
    protected void init(boolean tail, LogsListener logsListener) throws Exception {
        if (serialConsolePosition.isFile()) {
            // Resumes 4096 bytes before the saved offset so recent output is shown again, clamped
            // at zero: a saved 10000 gives 5904 and a saved 1000 gives 0. Content that is not a
            // number makes Long.valueOf throw.
            position = Math.max(0L, Long.valueOf(IOUtils.copyToString(new FileInputStream(serialConsolePosition))) - 4096);
        } else {
            position = 0L;
        }

        reader = null;
        // The console file may not exist yet while the instance is booting, so opening is retried
        // every second until it succeeds or the thread is interrupted.
        while (reader == null) {
            try {
                reader = new RandomAccessFile(serialConsole, "r");
                // Seeking past the current end is allowed; reads then return -1 until the file
                // grows.
                reader.seek(position);
            } catch (FileNotFoundException e) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before rethrowing, so init fails instead of
                    // retrying forever.
                    Thread.currentThread().interrupt();
                    throw ie;
                }
            }
        }
        out = new ByteArrayOutputStream();
    }

    @Override
    protected void poll(boolean tail, LogsListener logsListener) throws Exception {
        // When the file is no longer than position, nothing is read in this call.
        if (serialConsole.length() > position) {
            byte[] buffer = new byte[4096];
            int num;
            // Reads 4096-byte chunks until end of file or until the logs are stopped.
            while (isRunning() && (num = reader.read(buffer)) != -1) {
                for (int i = 0; i < num; i++) {
                    byte ch = buffer[i];
                    switch (ch) {
                        case '\n':
                            // Bytes are decoded only once a whole line is collected, so a
                            // multi-byte UTF-8 character split across chunks stays intact.
                            logsListener.onInfoLine(out.toString("UTF-8"));
                            out.reset();
                            break;
                        case '\r':
                            // ignore
                            break;
                        default:
                            out.write(ch);
                            break;
                    }
                }
            }
            // TODO make sure the file is definitely not being modified?
            position = reader.getFilePointer();
        }
        // With tail the loop polls again after 500 ms, and an interrupt stops it; without tail one
        // pass is done.
        if (tail) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                // stop when thread interrupted
                stop();
            }
        } else {
            stop(); // stop if no tail
        }
    }

    @Override
    protected void finish(boolean tail, LogsListener logsListener) throws Exception {
        // FileWriter truncates the file, so only the latest offset is kept.
        try (FileWriter fileWriter = new FileWriter(serialConsolePosition)) {
            fileWriter.append(Long.toString(position));
        }
    }

    @Override
    protected void cleanup(boolean tail, LogsListener logsListener) {
        IOUtils.close(reader);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SerialPortFileLogs that = (SerialPortFileLogs) o;

        // Equality also compares the read offset, reader and buffer, so the result can change as
        // polling advances; hashCode uses the same fields.
        if (position != that.position) return false;
        if (!serialConsole.equals(that.serialConsole)) return false;
        if (!serialConsolePosition.equals(that.serialConsolePosition)) return false;
        if (reader != null ? !reader.equals(that.reader) : that.reader != null) return false;
        return out != null ? out.equals(that.out) : that.out == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + serialConsole.hashCode();
        result = 31 * result + serialConsolePosition.hashCode();
        result = 31 * result + (int) (position ^ (position >>> 32));
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        result = 31 * result + (out != null ? out.hashCode() : 0);
        return result;
    }
}
