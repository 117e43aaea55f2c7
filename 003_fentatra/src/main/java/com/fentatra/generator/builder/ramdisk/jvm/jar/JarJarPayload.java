/*
 * Reads JAR resources from a payload held as a single archive in memory (bytes) together with its
 * entry map. Presence checks use the entry map, and content is obtained by unzipping one entry at
 * a time, prefixed by classesDir. Installation writes the whole archive as baseDir/name and
 * extracts the javaagents subtree to javaagents, which matches the /app/<name> class path and the
 * /javaagents/... agent paths this class returns. Only non-live payloads qualify.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.NewRelicConfig;
import com.fentatra.generator.payload.FilePayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarJarPayload extends FilePayload implements JarPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(JarJarPayload.class);

    public static boolean supports(String name, PayloadFormat format, boolean live) {
        // Requires all three: a .jar file name, ZIP format and non-live mode.
        return name.endsWith(".jar") && PayloadFormat.ZIP == format && !live;
    }

    public JarJarPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        super(file, bytes, entries);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.JAR;
    }

    @Override
    public Collection<String> getJavaAgents() {
        List<String> javaAgents = new ArrayList<String>();
        for (String entry : entries.keySet()) {
            // With an empty classesDir the prefix is "javaagents/".
            String javaagentsArchiveRoot  = getJavaAgentsArchiveBaseDir() + "/";
            if (entry.startsWith(javaagentsArchiveRoot)) {
                LOGGER.debug("Extracting Java Agent file: " + entry);
                String javaAgentEntryRelative = entry.substring(javaagentsArchiveRoot.length());

                // Example: "javaagents/a.jar" registers /javaagents/a.jar, while
                // "javaagents/lib/b.jar" has relative part "lib/b.jar" containing "/" and is
                // skipped; the extraction log above still fires for every entry under the prefix.
                if (entry.endsWith(".jar") && !javaAgentEntryRelative.contains("/")) {
                    LOGGER.debug("Registering Java Agent: " + javaAgentEntryRelative);
                    // Matches the javaagents target used by installInto.
                    javaAgents.add("/javaagents/" + javaAgentEntryRelative);
                }
            }
        }

        return javaAgents;
    }

    @Override
    public NewRelicConfig getNewRelicConfig() {
        String config = ZipUtils.unzipSingleEntry(bytes, classesDir + "newrelic.yml");
        // A null result means the entry is missing, so the config is optional.
        if (config == null) {
            return null;
        }
        return new NewRelicConfig(config);
    }

    protected String classesDir = "";
    private Boolean customJRE;

    @Override
    public boolean hasCustomJRE() {
        if (customJRE == null) {
            // Presence in the entry map decides; the result is cached on first call.
            customJRE = entries.keySet().contains(classesDir + "jre/bin/java");
        }
        return customJRE;
    }

    @Override
    public byte[] getCACerts() {
        // Falls back to the bundled JRE keystore only when the top-level cacerts entry gave null
        // and a custom JRE exists.
        byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, classesDir + "cacerts");
        if (cacerts == null && hasCustomJRE()) {
            cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, classesDir + "jre/lib/security/cacerts");
        }
        return cacerts;
    }

    @Override
    public byte[] getLocalPolicyJar() {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, classesDir + "local_policy.jar");
    }

    @Override
    public byte[] getUsExportPolicyJar() {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, classesDir + "US_export_policy.jar");
    }

    @Override
    public DbType detectDbType() {
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType && entries.keySet().contains(dbType.getJdbcDriverClass().replace(".", "/") +
                    ".class")) {
                return dbType;
            }
        }
        return DbType.NONE;
    }

    @Override
    public Pair<String, byte[]> getSysCtlConf() {
        // Unlike the directory variant, returns the bytes with a null name, and the Pair is
        // returned even when the bytes are null.
        return Pair.of(null, ZipUtils.unzipSingleEntryToByteArray(bytes, classesDir + "sysctl.conf"));
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        // The full archive is written as one file; the builder passes "app", which lines up with
        // getClassPath returning /app/<name>.
        ramDisk.createFile(baseDir + "/" + name, false, bytes);
        ramDisk.installZipArchive(bytes, "javaagents", getJavaAgentsArchiveBaseDir(), false);
    }

    @Override
    public byte[] getManifest() {
        return ManifestUtils.extractManifest(bytes);
    }

    @Override
    public String getClassPath() {
        return "/app/" + name;
    }

    @Override
    public void installCustomJREInto(RamDisk ramDisk, String baseDir) throws IOException {
        ramDisk.installZipArchive(bytes, baseDir, classesDir + "jre/", null, true,
                ".*/" + Pattern.quote("jmxremote.password"));
    }

    @Override
    public void installNativeBinariesAndLibsInto(RamDisk ramDisk, String nativeDirectory) throws IOException {
        ramDisk.installZipArchive(bytes, nativeDirectory, classesDir + "native/", true);
    }

    /**
     * No trailing slash; callers append "/" themselves.
     */
    private String getJavaAgentsArchiveBaseDir() {
        return classesDir + "javaagents";
    }
}
