/*
 * Wraps a Play distribution zip, whose entries sit under a root directory named after the file
 * without ".zip". It answers the generator's questions from entry names or by pulling single
 * entries out of the zip bytes. isPlayPayload decides from the file name, archive kind and a Play
 * library jar under lib whether a zip is handled here. loadAppConfig hands the text of
 * conf/application.conf to PlayConfig.
 */
package com.fentatra.generator.play;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.initrd.PayloadWriter;
import com.fentatra.generator.jvm.NewRelicLicenseReader;
import com.fentatra.generator.payload.AbstractPayload;
import com.fentatra.generator.payload.ArchiveKind;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayPayload extends AbstractPayload implements Payload {
    private static final Logger logger = LoggerFactory.getLogger(PlayPayload.class);

    public static boolean isPlayPayload(String filename, int archiveKind, Map<String, PayloadEntry> zipMap, boolean warWeb) {
        if (filename.endsWith(".zip") && ArchiveKind.ZIP == archiveKind) {
            // "myapp.zip" gives the root directory "myapp", and every lookup below is made under
            // it.
            String zipRootDir = filename.substring(0, filename.lastIndexOf(".zip"));

            boolean mayHaveBundledPlayLib = false;
            for (String entry : zipMap.keySet()) {
                // A prefix match on either library name is enough; one matching entry ends the
                // scan.
                if (entry.startsWith(zipRootDir + "/lib/play.play") ||
                    entry.startsWith(zipRootDir + "/lib/com.typesafe.play.play")) {
                    mayHaveBundledPlayLib = true;
                    break;
                }
            }

            // Zips flagged as warWeb are rejected even when they contain Play libraries.
            if (mayHaveBundledPlayLib && !warWeb) {
                return true;
            }
        }
        return false;
    }

    private final boolean bundledJre;

    public PlayPayload(File file, byte[] fileBytes, Map<String, PayloadEntry> zipMap) {
        super(file, fileBytes, zipMap);
        // The check is made once, against the exact entry "myapp/conf/jre/bin/java" for myapp.zip;
        // getCacerts uses the result.
        this.bundledJre =
                zipMap.keySet().contains(
                    getRootDir() + "/conf/jre" + "/bin/java");
    }

    private String getRootDir() {
        return fileName.substring(0, fileName.lastIndexOf(".zip")); // eg myapp.zip => myapp
    }

    @Override
    public final PayloadType getPayloadType() {
        return PayloadType.PLAY;
    }

    @Override
    public final Collection<String> getAgentJars() {
        // ".+" also spans slashes, so jars in subdirectories of conf/javaagents match too.
        // "myapp/conf/javaagents/agent.jar" is returned as "/app/myapp/conf/javaagents/agent.jar",
        // its path after unpacking under /app.
        String javaagentRegex = getRootDir() + "/conf/javaagents/.+\\.jar";
        Collection<String> agentJars = new ArrayList<String>();
        for (String entry : zipMap.keySet()) {
            if (entry.matches(javaagentRegex)) {
                agentJars.add("/app/" + entry);
            }
        }
        return agentJars;
    }

    @Override
    public final NewRelicLicenseReader getNewRelicConfig() {
        String yml = ZipUtils.unzipSingleEntry(fileBytes, getRootDir() + "/conf/newrelic.yml");
        // Returns null when the zip has no conf/newrelic.yml.
        return yml == null ? null : new NewRelicLicenseReader(yml);
    }

    @Override
    public final boolean isBundledJre() {
        return bundledJre;
    }

    @Override
    public final byte[] getCacerts() {
        // A conf/cacerts file in the payload comes first; the bundled JRE's copy is used only if
        // that is absent, and null results when neither exists.
        byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(fileBytes, getRootDir() + "/conf/cacerts");
        if (cacerts == null && bundledJre) {
            cacerts = ZipUtils.unzipSingleEntryToByteArray(fileBytes, getRootDir() + "/conf/jre" + "/lib/security/cacerts");
        }
        return cacerts;
    }

    @Override
    public final byte[] getLocalPolicy() {
        return ZipUtils.unzipSingleEntryToByteArray(fileBytes, getRootDir() + "/conf/local_policy.jar");
    }

    @Override
    public final byte[] getUsExportPolicy() {
        return ZipUtils.unzipSingleEntryToByteArray(fileBytes, getRootDir() + "/conf/US_export_policy.jar");
    }

    @Override
    public final DbType getDbType() {
        // The first database type in declaration order whose driver jar pattern matches an entry
        // under lib wins, so at most one type is reported.
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType) {
                String jdbcJarEntry = StringUtils.findFirstMatching(zipMap.keySet(), getRootDir() + "/lib/" + dbType.getJdbcDriverJarRegex());
                if (jdbcJarEntry != null) {
                    return dbType;
                }
            }
        }
        return DbType.NONE;
    }

    @Override
    public final Pair<String, byte[]> getSysctlConf() {
        // This name has no root directory in front, unlike the other lookups, and the pair carries
        // null bytes instead of the file content.
        if (zipMap.keySet().contains("conf/sysctl.conf")) {
            return Pair.of("conf/sysctl.conf", (byte[])null);
        }
        return null;
    }

    @Override
    public final void copyFilesExcludingJmxPassword(PayloadWriter payloadWriter, String absoluteTargetDir) throws IOException {
        // Leave out jmxremote.password files
        payloadWriter.unzip(fileBytes, absoluteTargetDir, null, null, true, ".*[/.]" + java.util.regex.Pattern.quote("jmxremote.password"));
    }

    @Override
    public final PlayConfig loadAppConfig(TlsType tlsType) {
        // When no application.conf exists, PlayConfig receives empty text.
        String applicationConf = "";
        if (zipMap.keySet().contains(getRootDir() + "/conf/application.conf")) {
            applicationConf = ZipUtils.unzipSingleEntry(fileBytes, getRootDir() + "/conf/application.conf");
            logger.debug("Found application.conf in zip file");
        } else if (zipMap.keySet().contains(getRootDir() + "/conf//application.conf")) {
            applicationConf = ZipUtils.unzipSingleEntry(fileBytes, getRootDir() + "/conf//application.conf");
            logger.debug("Found application.conf in zip file");
        } else {
            logger.debug("Unable to find application.conf in zip file => using defaults");
        }

        return new PlayConfig(tlsType, applicationConf);
    }

    @Override
    public final String getRootPath() {
        // Adds the leading slash, so myapp.zip gives "/myapp".
        return "/" + getRootDir();
    }
}
