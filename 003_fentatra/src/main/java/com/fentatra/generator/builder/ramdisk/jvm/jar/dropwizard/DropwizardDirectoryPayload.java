/*
 * Represents a Dropwizard application delivered as an unpacked directory on disk. supports detects
 * it by the Dropwizard server-factory service file. installInto first lets the generic
 * jar-directory install run, then reads selected root-level files from the directory into app/ on
 * the ram disk. getFentatraYml reads the config that the builder parses.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarDirectoyPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DropwizardDirectoryPayload extends JarDirectoyPayload implements DropwizardPayload {
    /**
     * Matches only the DIRECTORY format. The entry list must hold paths relative to the payload
     * root with / separators, or the service file is not found.
     */
    public static boolean supports(PayloadFormat format, List<String> entries) {
        return PayloadFormat.DIRECTORY == format && entries.contains("META-INF/services/io.dropwizard.server.ServerFactory");
    }

    public DropwizardDirectoryPayload(File file, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
        super(file, payloadSize, entries, live);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.DROPWIZARD;
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        super.installInto(ramDisk, baseDir);

        // Only top-level .yml, .jks and .keystore files are copied into app/, so the payload's own
        // fentatra.yml lands there too.
        for (String entry : entries.keySet()) {
            if (!entry.contains("/") && (entry.endsWith(".yml") || entry.endsWith(".jks") || entry.endsWith(".keystore"))) {
                // Each file is read from disk at install time, through the payload directory's
                // absolute path joined with the entry name.
                byte[] entryBytes = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + entry));
                ramDisk.createFile("app/" + entry, false, entryBytes);
            }
        }
    }

    @Override
    public byte[] getFentatraYml() {
        // Reads fentatra.yml from the root of the payload directory.
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/fentatra.yml"));
    }
}
