package com.fentatra.generator.builder.ramdisk.generic;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.payload.FilePayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Represents a gzipped TAR payload containing an executable.
 *
 */
public class GenericTarGzPayload extends FilePayload implements GenericPayload {
    private static final String SYSCTL_CONF = "sysctl.conf";
    /**
     * Default constructor.
     *
     * @param file to be used as the base for this payload
     * @param bytes byte content to be used for this payload
     * @param entries map of entries in this payload
     */
    public GenericTarGzPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) { super(file, bytes, entries); }

    public static boolean supports(PayloadFormat format, Map<String, PayloadEntry> entries, boolean live) {
        // Requires TARGZ, live unset and at least one executable entry. An empty entry map never
        // matches.
        if (PayloadFormat.TARGZ == format && !live) { for(PayloadEntry entry : entries.values()) { if(entry.isExecutable()) return true; } }
        return false;
    }

    @Override public PayloadType getType() { return PayloadType.LINUX_X64; }
    /**
     * Only a top-level entry named exactly sysctl.conf counts; nested paths are ignored. Only the
     * entry name is reported, and the bytes stay null.
     */
    @Override public Pair<String, byte[]> getSysCtlConf() { if(entries.keySet().contains(SYSCTL_CONF)) { return Pair.of(SYSCTL_CONF, null); } return null; }
    @Override public void installInto(RamDisk ramDisk, String startDir) throws IOException { ramDisk.installTarGzArchive(bytes, startDir); }
    /**
     * Returns the first executable in the map's iteration order. With several executables, that
     * order decides which one runs. supports() ensures at least one exists.
     */
    @Override public String getCmd() { for(PayloadEntry entry : entries.values()) { if(entry.isExecutable()) return entry.getName(); } return null; }
}
