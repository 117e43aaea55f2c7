/*
 * Represents an unpacked TomEE web application directory, recognised by its WEB-INF/resources.xml
 * entry. It reuses the Tomcat directory handling and adds only the TOMEE type and reading of
 * resources.xml from disk.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatDirectoryPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.util.Map;

public class TomeeDirectoryPayload extends TomcatDirectoryPayload implements TomeePayload {

    /**
     * Only directory payloads qualify, and only when resources.xml is among the entries; other
     * Tomcat directories stay with the plain Tomcat payload.
     */
    public static boolean supports(PayloadFormat format, Map<String, PayloadEntry> entries) {
        return PayloadFormat.DIRECTORY == format && entries.keySet().contains("WEB-INF/resources.xml");
    }

    public TomeeDirectoryPayload(File file, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
        super(file, payloadSize, entries, live);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.TOMEE;
    }

    @Override
    public String getResourcesXml() {
        // Reads the file below the payload root, so it reflects the directory's contents at call
        // time.
        return IOUtils.copyToString(new File(file.getAbsolutePath() + "/WEB-INF/resources.xml"));
    }
}
