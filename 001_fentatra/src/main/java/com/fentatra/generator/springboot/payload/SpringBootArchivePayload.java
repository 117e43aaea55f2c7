/*
 * Recognises a Spring Boot jar or war held in memory and answers questions about it from its entry
 * listing. isSpringBootArchive decides whether this class applies. The constructor then sets where
 * application classes (prefix) and library jars (libDir) live, and whether the application is
 * Spring Boot, Grails or JHipster. The lookups for database drivers, the actuator and keystores
 * all match entry names under libDir or prefix. readFile and getStartClass read entry contents
 * from the archive bytes, so all of them depend on the layout chosen in the constructor.
 */
package com.fentatra.generator.springboot.payload;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.client.core.jvm.manifest.ManifestUtils;
import com.fentatra.generator.archive.ArchiveKind;
import com.fentatra.generator.initrd.PayloadWriter;
import com.fentatra.generator.build.initrd.app.jvm.ExplodedPayload;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spring Boot payload read from a jar or war archive.
 */
public class SpringBootArchivePayload extends ExplodedPayload implements SpringBootPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpringBootArchivePayload.class);

    /**
     * Directory of the library jars, relative to the archive root.
     */
    private String libDir;

    /**
     * The type of the payload - Spring Boot, Grails or JHipster.
     */
    private final PayloadType payloadType;

    /**
     * Returns true if the archive contains a spring-boot-* entry in one of the lib directories
     * and is either a jar or a war whose manifest names a start class.
     */
    @SuppressWarnings("RedundantIfStatement")
    public static boolean isSpringBootArchive(String name, int type, byte[] bytes, Map<String, PayloadEntry> entries, boolean live) {
        // A live payload is never taken as an archive, so this returns false when live is set.
        if (ArchiveKind.ARCHIVE == type) {
            // One entry under any of the three known library directories whose name starts with
            // spring-boot- is enough; the first hit ends the scan.
            boolean hasSpringBoot = false;
            for (String path : entries.keySet()) {
                if (path.startsWith("lib/spring-boot-") ||
                    path.startsWith("BOOT-INF/lib/spring-boot-") ||
                    path.startsWith("WEB-INF/lib/spring-boot-")) {
                    hasSpringBoot = true;
                    break;
                }
            }

            if (hasSpringBoot && !live) {
                // A war must also have a manifest naming a start class, which costs an unzip of
                // META-INF/MANIFEST.MF. A jar is accepted on its name alone, and any other file
                // name is rejected.
                if (name.endsWith(".war")) {
                    byte[] manifest = ZipUtils.unzipSingleEntryToByteArray(bytes, "META-INF/MANIFEST.MF");
                    return manifest != null && ManifestUtils.getStartClass(manifest) != null;
                } else {
                    return name.endsWith(".jar");
                }
            }
        }

        return false;
    }

    public SpringBootArchivePayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        super(file, bytes, entries);

        // Determine the prefix/libDir based on the Spring Boot version.
        if (StringUtils.containsMatching(entries.keySet(), "WEB-INF/lib/spring-boot-.*\\.jar")) {
            this.prefix = "WEB-INF/classes/";
            this.libDir = "WEB-INF/lib/";

            // Detect JHipster if present
            boolean jHipster = StringUtils.containsMatching(this.entries.keySet(), this.libDir + "jhipster-.*\\.jar") ||
                               StringUtils.containsMatching(this.entries.keySet(), this.prefix + ".*/config/JHipsterProperties.class");
            if (jHipster) {
                LOGGER.debug("Detected JHipster war");
                this.payloadType = PayloadType.JHIPSTER;
            } else {
                LOGGER.debug("Detected Spring Boot war");
                this.payloadType = PayloadType.SPRINGBOOT;
            }
        } else {
            String version;
            // Without a war layout, BOOT-INF/lib marks the nested-jar layout; otherwise classes
            // sit at the archive root and libraries under lib/.
            if (StringUtils.containsMatching(entries.keySet(), "BOOT-INF/lib/spring-boot-.*\\.jar")) {
                version = "1.4 or newer";
                this.prefix = "BOOT-INF/classes/";
                this.libDir = "BOOT-INF/lib/";
            } else {
                version = "1.3 or older";
                this.prefix = "";
                this.libDir = "lib/";
            }

            // Detect Grails
            if (StringUtils.containsMatching(this.entries.keySet(), this.libDir + "grails-core-.*\\.jar")) {
                LOGGER.debug("Detected Grails jar (using Spring Boot " + version + ")");
                this.payloadType = PayloadType.GRAILS;
            } else {
                LOGGER.debug("Detected Spring Boot " + version + " jar");
                this.payloadType = PayloadType.SPRINGBOOT;
            }
        }
    }

    @Override
    public final PayloadType getPayloadType() {
        return payloadType;
    }

    @Override
    public final DbType detectDbType() {
        // DbType values are tried in declaration order and the first whose driver-jar pattern
        // matches a library under libDir wins; NONE is skipped and serves only as the fallback.
        for (DbType dbType : DbType.values()) {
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
            // Only files directly in the classes prefix count: with prefix BOOT-INF/classes/,
            // BOOT-INF/classes/server.jks is copied to app/BOOT-INF/classes/server.jks, while
            // BOOT-INF/classes/certs/server.jks is not. With an empty prefix only root-level
            // entries qualify.
            if (path.startsWith(prefix) && !path.substring(prefix.length()).contains("/")) {
                if (path.endsWith(".jks") || path.endsWith(".keystore")) {
                    byte[] bytes = ZipUtils.unzipSingleEntryToByteArray(this.bytes, path);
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
        // Paths are relative to the classes prefix, so config/application.yml resolves to
        // BOOT-INF/classes/config/application.yml in the nested-jar layout.
        return ZipUtils.unzipSingleEntry(this.bytes, prefix + path);
    }

    @Override
    public final String getStartClass() {
        return ManifestUtils.getStartClass(this.getManifest());
    }
}
