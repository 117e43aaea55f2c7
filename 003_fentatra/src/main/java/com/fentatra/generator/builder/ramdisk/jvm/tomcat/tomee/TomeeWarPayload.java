/*
 * Represents a packaged TomEE .war, recognised by a WEB-INF/resources.xml entry. It reuses the
 * Tomcat WAR handling and adds the TOMEE type and reading resources.xml from the archive bytes.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatWarPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.util.Map;

public class TomeeWarPayload extends TomcatWarPayload implements TomeePayload {

    public static boolean supports(String name, PayloadFormat format, Map<String, PayloadEntry> entries, boolean live) {
        // Live mode is excluded, so a live TomEE build needs the directory form.
        return name.endsWith(".war") && PayloadFormat.ZIP == format && entries.keySet().contains("WEB-INF/resources.xml") && !live;
    }

    public TomeeWarPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        super(file, bytes, entries);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.TOMEE;
    }

    @Override
    public String getResourcesXml() {
        // Extracts the single entry from the in-memory archive bytes, not from the file on disk.
        return ZipUtils.unzipSingleEntry(bytes, "WEB-INF/resources.xml");
    }
}
