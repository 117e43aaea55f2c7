package com.fentatra.generator.payload;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.IOUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A payload held as a directory. Entry keys are paths relative to it, "/"-separated. Live
 * payloads are mounted into the instance instead of being copied into the image.
 */
public abstract class DirectoryPayload implements Payload {
    protected final File file;
    private final long payloadSize;
    protected final Map<String, PayloadEntry> entries;
    protected final boolean live;

    protected DirectoryPayload(File directory, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
        this.file = directory;
        this.payloadSize = payloadSize;
        this.entries = entries;
        this.live = live;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public File getFile() {
        return file;
    }

    /**
     * Over entry names and contents. A live payload is identified by its location only, as its
     * contents are not part of the image.
     */
    @Override
    public int getChecksum() {
        CRC32 crc = new CRC32();
        if (live) {
            crc.update(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        } else {
            for (String entry : entries.keySet()) {
                crc.update(entry.getBytes(StandardCharsets.UTF_8));
                crc.update(IOUtils.copyToByteArray(new File(file, entry)));
            }
        }
        return (int) crc.getValue();
    }

    @Override
    public long size() {
        return payloadSize;
    }

    public Map<String, PayloadEntry> getEntries() {
        return entries;
    }

    @Override
    public AppName extractAppName() {
        return FilePayload.appNameOf(getName());
    }

    @Override
    public Version extractVersion(boolean fallback) {
        return FilePayload.versionOf(getName(), fallback);
    }
}
