/*
 * Wraps one 64-bit ELF executable so a ramdisk build can place it as a single file and run it by
 * name. It is picked only for ELF64 input that is not live, and it carries no sysctl config.
 */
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
 * Represents a regular, non-tarred 64 bit ELF payload.
 *
 */
public class GenericELF64Payload extends FilePayload implements GenericPayload {
    /**
     * @see FilePayload#FilePayload(java.io.File, byte[], java.util.Map)
     */
    public GenericELF64Payload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        super(file, bytes, entries);
    }

    public static boolean supports(PayloadFormat payloadFormat, boolean live) { return PayloadFormat.ELF64 == payloadFormat && !live; }

    @Override public PayloadType getType() { return PayloadType.LINUX_X64; }
    @Override public Pair<String, byte[]> getSysCtlConf() { return null; }
    /**
     * Writes the raw bytes as one file under startDir. With startDir "app" and name "server" the
     * path is "app/server", and getCmd returns the same name, so the launch command points at the
     * written file.
     */
    @Override public void installInto(RamDisk ramDisk, String startDir) throws IOException { ramDisk.createFile(startDir + "/" + name, true, bytes); }
    @Override public String getCmd() { return name; }
}
