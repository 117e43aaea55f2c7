/*
 * Wraps a single Linux x64 binary as an application payload. The binary is written as one archive
 * entry named after its file, and that same name serves as the start script. It carries no config
 * file.
 */
package com.fentatra.generator.app;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.generator.initrd.PayloadWriter;
import com.fentatra.generator.payload.AbstractPayload;
import com.fentatra.generator.payload.ArchiveKind;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class LinuxX64Payload extends AbstractPayload implements AppPayload {

    public LinuxX64Payload(File file, byte[] content, Map<String, PayloadEntry> entries) {
        super(file, content, entries);
    }

    /**
     * Only the binary archive kind qualifies, and never when isUserFentatra is set.
     */
    public static boolean matches(int type, boolean isUserFentatra) {
        if (ArchiveKind.BINARY == type && !isUserFentatra) {
            return true;
        }
        return false;
    }

    @Override
    public final PayloadType getPayloadType() {
        return PayloadType.LINUX_X64;
    }

    @Override
    public final Pair<String, byte[]> getConfigFile() {
        // This payload type has no config file, so callers always get null here.
        return null;
    }

    @Override
    public final void writeTo(PayloadWriter writer, String initrdDataDirectory) throws IOException {
        String appPrefix = initrdDataDirectory + "/";
        String fileName = name;
        // e.g. data directory "app" and name "server" give the entry "app/server"; the flag passed
        // here is true, while AppGenerator passes false for its certificate files.
        writer.addFile(appPrefix + fileName, true, bytes);
    }

    @Override
    public final String getStartScriptName() {
        // The start script is the binary itself, so AppGenerator launches "./" followed by this
        // name.
        return name;
    }

}
