/*
 * Serves a Play application delivered as an unpacked directory, answering the JVM builder's
 * queries from the entry-name map or by reading files under the directory. The static supports
 * test accepts directory payloads whose lib folder holds Play jars. Optional extras such as Java
 * agents, cacerts, policy jars, a New Relic file and sysctl.conf are looked up under conf/.
 * application.conf is handed to PlayConfig, which falls back to defaults when it is absent.
 */
package com.fentatra.generator.builder.ramdisk.jvm.play;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.NewRelicConfig;
import com.fentatra.generator.payload.DirectoryPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayDirectoryPayload extends DirectoryPayload implements PlayPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayDirectoryPayload.class);

    private static final String CONFIG_FILE = "/conf/application.conf";
    private static final String SYSCTL_CONF  = "conf/sysctl.conf";

    public static boolean supports(PayloadFormat format, Map<String, PayloadEntry> entries) {
        return PayloadFormat.DIRECTORY == format && containsPlayJars(entries);
    }

    private final boolean customJRE;

    private static boolean containsPlayJars(Map<String, PayloadEntry> entries) {
        for (String entry : entries.keySet()) {
            // Entry names are relative to the directory and matched by prefix. The first hit ends
            // the scan.
            if (entry.startsWith("lib/play.play") || entry.startsWith("lib/com.typesafe.play.play")) {
                return true;
            }
        }
        return false;
    }

    public PlayDirectoryPayload(File file, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
        super(file, payloadSize, entries, live);
        // A bundled JRE is recognised by its java launcher entry; getCACerts uses this flag for
        // its fallback.
        customJRE = entries.keySet().contains("conf/jre/bin/java");
    }

    @Override public PayloadType getType() {
        return PayloadType.PLAY;
    }

    @Override public Collection<String> getJavaAgents() {
        // Because of .+, jars in subfolders below conf/javaagents/ match too.
        final String regex = "conf/javaagents/.+\\.jar";
        final Collection<String> javaAgents = new ArrayList<>();
        for (String entry : entries.keySet()) {
            if (entry.matches(regex)) {
                // Relative entries get the /app/ prefix, so conf/javaagents/agent.jar becomes
                // /app/conf/javaagents/agent.jar.
                javaAgents.add("/app/" + entry);
            }
        }
        return javaAgents;
    }

    @Override public NewRelicConfig getNewRelicConfig() {
        String config = IOUtils.copyToString(new File(file.getAbsolutePath() + "/conf/newrelic.yml"));
        // A null read result means there is no New Relic config.
        if (config == null) {
            return null;
        }
        return new NewRelicConfig(config);
    }

    @Override public boolean hasCustomJRE() {
        return customJRE;
    }

    @Override public byte[] getCACerts() {
        byte[] cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/conf/cacerts"));
        // conf/cacerts takes priority. Only when that read yields null and a bundled JRE exists is
        // the JRE's own cacerts read.
        if (cacerts == null && customJRE) {
            cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + "conf/jre" + "/lib/security/cacerts"));
        }
        return cacerts;
    }

    @Override public byte[] getLocalPolicyJar() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/conf/local_policy.jar"));
    }

    @Override public byte[] getUsExportPolicyJar() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/conf/US_export_policy.jar"));
    }

    @Override public DbType detectDbType() {
        // Types are checked in declaration order, and the first whose driver jar regex matches an
        // entry under lib/ is returned. With several drivers present, the earliest type wins; NONE
        // is skipped and is the fallback.
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType) {
                if (StringUtils.findFirstMatching(entries.keySet(), "lib/" + dbType.getJdbcDriverJarRegex()) != null) {
                    return dbType;
                }
            }
        }
        return DbType.NONE;
    }

    @Override public Pair<String, byte[]> getSysCtlConf() {
        if (entries.keySet().contains(SYSCTL_CONF)) {
            // Only the entry name is returned, paired with a null byte array.
            return Pair.of(SYSCTL_CONF, (byte[])null);
        }
        return null;
    }

    @Override public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        // The file name is quoted so that its dot matches literally as a regex.
        ramDisk.installDirectory(file, baseDir, true, Pattern.quote("jmxremote.password"));
    }

    @Override public PlayConfig getApplicationConf(TlsType tlsType) {
        // Stays empty when the file is absent, which PlayConfig parses into no entries and default
        // ports.
        String conf = "";
        // Entry keys are relative to the payload directory, without a leading slash
        if (entries.keySet().contains(CONFIG_FILE.substring(1))) {
            conf = IOUtils.copyToString(new File(file.getAbsolutePath() + CONFIG_FILE));
            LOGGER.debug("Found application.conf in zip file");
        } else {
            LOGGER.debug("Unable to find application.conf in zip file => using defaults");
        }
        return new PlayConfig(tlsType, conf);
    }

    @Override public String getDirPrefix() {
        // Entries sit at the directory root, as the lib/ and conf/ lookups show, so the prefix is
        // empty.
        return "";
    }
}
