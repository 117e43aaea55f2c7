/*
 * Represents a Dropwizard application packaged as a single jar held in memory. supports accepts it
 * by file name, ZIP format and the Dropwizard server-factory service entry. installInto runs the
 * generic jar install and then extracts chosen root-level entries from the jar bytes into app/.
 * getFentatraYml extracts the config that the builder parses.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarJarPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DropwizardJarPayload extends JarJarPayload implements DropwizardPayload {
    public static boolean supports(String name, PayloadFormat format, Map<String, PayloadEntry> entries, boolean live) {
        // Live payloads are refused here even when every other check passes.
        return name.endsWith(".jar") && PayloadFormat.ZIP == format && entries.keySet().contains("META-INF/services/io.dropwizard.server.ServerFactory") && !live;
    }

    public DropwizardJarPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        super(file, bytes, entries);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.DROPWIZARD;
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        super.installInto(ramDisk, baseDir);

        for (String entry : entries.keySet()) {
            // Unlike the directory payload, .json files are copied as well. An entry name without
            // / is a file at the jar root.
            if (!entry.contains("/") && (entry.endsWith(".yml") || entry.endsWith(".json") || entry.endsWith(".jks") || entry.endsWith(".keystore"))) {
                byte[] entryBytes = ZipUtils.unzipSingleEntryToByteArray(bytes, entry);
                ramDisk.createFile("app/" + entry, false, entryBytes);
            }
        }
    }

    @Override
    public byte[] getFentatraYml() {
        // fentatra.yml is taken from the jar root only.
        return ZipUtils.unzipSingleEntryToByteArray(bytes, "fentatra.yml");
    }
}
