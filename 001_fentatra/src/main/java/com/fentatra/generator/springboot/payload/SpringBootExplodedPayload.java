/*
 * Recognises an unpacked Spring Boot application directory and answers the same layout questions
 * as the archive-backed payload. It reads file contents from disk under the payload directory
 * instead of from archive bytes. isExplodedSpringBoot decides whether this class applies, and the
 * constructor sets prefix, libDir and the application type. The detection, keystore, readFile and
 * classpath methods all build paths from those two layout values, and getClasspath turns them into
 * a quoted classpath string rooted at /app.
 */
package com.fentatra.generator.springboot.payload;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.jvm.manifest.ManifestUtils;
import com.fentatra.generator.archive.ArchiveKind;
import com.fentatra.generator.initrd.PayloadWriter;
import com.fentatra.generator.build.initrd.app.jvm.ArchivePayload;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spring Boot payload read from an exploded directory.
 */
public class SpringBootExplodedPayload extends ArchivePayload implements SpringBootPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpringBootExplodedPayload.class);

    /**
     * Directory of the library jars, relative to the payload root.
     */
    private String libDir;

    /**
     * The type of the payload - Spring Boot, Grails or JHipster.
     */
    private final PayloadType payloadType;

    /**
     * Returns true if one of the lib directories contains a spring-boot-* entry.
     */
    public static boolean isExplodedSpringBoot(int type, Map<String, PayloadEntry> entries) {
        // Only a spring-boot-* entry under a known library directory is required; unlike
        // isSpringBootArchive there is no manifest or file-name test.
        if (ArchiveKind.EXPLODED == type) {
            boolean hasSpringBoot = false;
            for (String path : entries.keySet()) {
                if (path.startsWith("lib/spring-boot-") ||
                    path.startsWith("BOOT-INF/lib/spring-boot-") ||
                    path.startsWith("WEB-INF/lib/spring-boot-")) {
                    hasSpringBoot = true;
                    break;
                }
            }

            if (hasSpringBoot) {
                return true;
            }
        }

        return false;
    }

    public SpringBootExplodedPayload(File file, long size, Map<String, PayloadEntry> entries, boolean quiet) {
        super(file, size, entries, quiet);

        // Determine the prefix/libDir based on the Spring Boot version.
        if (StringUtils.containsMatching(entries.keySet(), "WEB-INF/lib/spring-boot-.*\\.jar")) {
            LOGGER.debug("Detected Spring Boot 1.4 exploded war");
            this.prefix = "WEB-INF/classes/";
            this.libDir = "WEB-INF/lib/";
        } else if (StringUtils.containsMatching(entries.keySet(), "BOOT-INF/lib/spring-boot-.*\\.jar")) {
            LOGGER.debug("Detected Spring Boot 1.4 or newer");
            this.prefix = "BOOT-INF/classes/";
            this.libDir = "BOOT-INF/lib/";
        } else {
            LOGGER.debug("Detected Spring Boot 1.3 or older");
            this.prefix = "";
            this.libDir = "lib/";
        }

        // Detect Grails, then JHipster.
        if (StringUtils.containsMatching(this.entries.keySet(), this.libDir + "grails-core-.*\\.jar")) {
            this.payloadType = PayloadType.GRAILS;
        } else if (StringUtils.containsMatching(this.entries.keySet(), this.prefix + ".*/config/JHipsterProperties.class")) {
            this.payloadType = PayloadType.JHIPSTER;
        } else {
            this.payloadType = PayloadType.SPRINGBOOT;
        }
    }

    @Override
    public final PayloadType getPayloadType() {
        return payloadType;
    }

    @Override
    public final DbType detectDbType() {
        for (DbType dbType : DbType.values()) {
            // The first DbType in declaration order whose driver jar appears under libDir wins;
            // NONE is only the fallback.
            if (DbType.NONE != dbType && StringUtils.containsMatching(entries.keySet(), this.libDir + dbType.getJdbcDriverJarRegex())) {
                return dbType;
            }
        }
        return DbType.NONE;
    }

    @Override
    public final void extractKeyStores(PayloadWriter pw, String baseDir) throws IOException {
        super.extractKeyStores(pw, baseDir);

        for (String path : entries.keySet()) {
            // Same rule as the archive payload: only .jks or .keystore files directly inside
            // prefix, read here from disk beside the payload directory.
            if (path.startsWith(prefix) && !path.substring(prefix.length()).contains("/")) {
                if (path.endsWith(".jks") || path.endsWith(".keystore")) {
                    byte[] bytes = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + path));
                    pw.addEntry("app/" + path, false, bytes);
                }
            }
        }
    }

    @Override
    public final boolean hasActuator() {
        return StringUtils.containsMatching(entries.keySet(), this.libDir + "spring-boot-actuator-.*\\.jar");
    }

    @Override
    public final String readFile(String path) {
        // Resolves against the payload directory plus prefix, e.g. the directory followed by
        // /BOOT-INF/classes/application.properties.
        return IOUtils.copyToString(new File(file.getAbsolutePath() + "/" + prefix + path));
    }

    @Override
    public final String getClasspath() {
        return "\"/app:/app/" + libDir + "*:/app/" + libDir.substring(0, libDir.length() - 1) + "-provided/*:/app/" + prefix + "\"";
    }

    @Override
    public final String getStartClass() {
        // Reads the Start-Class manifest attribute directly, where the archive payload goes
        // through ManifestUtils.getStartClass.
        return ManifestUtils.getAttribute(this.getManifest(), "Start-Class");
    }
}
