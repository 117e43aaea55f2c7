/*
 * Reads JAR-style resources from a payload that arrives as an unpacked directory on disk. Each
 * lookup builds a host path from the directory root, the classesDir prefix and a fixed file name,
 * while image paths returned to callers point under /app. installInto either links app to /live or
 * copies the directory into app. The JRE and native installs only create symlinks to
 * /app/<classesDir>jre and /app/<classesDir>native, so those links resolve only once the payload
 * content sits under /app.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.NewRelicConfig;
import com.fentatra.generator.payload.DirectoryPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class JarDirectoyPayload extends DirectoryPayload implements JarPayload {
    /**
     * Directory format alone is not enough: the entry map must also hold the root manifest key, so
     * an unpacked tree without META-INF/MANIFEST.MF is rejected.
     */
    public static boolean supports(PayloadFormat format, Map<String, PayloadEntry> entries) {
        return PayloadFormat.DIRECTORY == format && entries.keySet().contains("META-INF/MANIFEST.MF") ;
    }

    public JarDirectoyPayload(File file, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
        super(file, payloadSize, entries, live);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.JAR;
    }

    @Override
    public Collection<String> getJavaAgents() {
        List<String> javaAgents = new ArrayList<String>();
        // Paths are joined by plain concatenation, so classesDir must be empty or end with "/";
        // with "" this resolves to <root>/javaagents.
        File agentsDir = new File(file.getAbsolutePath() + "/" + classesDir + "javaagents");
        if (agentsDir.isDirectory() && agentsDir.canRead()) {
            // Only .jar files directly inside javaagents are picked up; subdirectories are not
            // searched.
            File[] agents = agentsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });
            // listFiles yields null on an I/O failure, and the method then returns an empty list
            // instead of failing.
            if (agents != null) {
                for (File agent : agents) {
                    // The returned path is where the agent appears inside the image, under /app,
                    // not the host path that was scanned.
                    javaAgents.add("/app/" + classesDir + "javaagents/" + agent.getName());
                }
            }
        }
        return javaAgents;
    }

    @Override
    public NewRelicConfig getNewRelicConfig() {
        File configFile = new File(file.getAbsolutePath() + "/" + classesDir + "newrelic.yml");
        // Returns null when the YAML file is absent, so callers must treat the New Relic config as
        // optional.
        if (configFile.isFile()) {
            return new NewRelicConfig(IOUtils.copyToString(configFile));
        }
        return null;
    }

    /**
     * Prefix placed between the payload root and every looked-up file; the empty default means the
     * root itself.
     */
    protected String classesDir = "";

    /**
     * Cached answer for hasCustomJRE; null means not yet checked.
     */
    private Boolean customJRE;

    @Override
    public boolean hasCustomJRE() {
        if (customJRE == null) {
            // The disk check runs once, so later changes to the directory or to classesDir are not
            // seen.
            customJRE = new File(file.getAbsolutePath() + "/" + classesDir + "jre/bin/java").isFile();
        }
        return customJRE;
    }

    @Override
    public byte[] getCACerts() {
        byte[] cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + classesDir + "cacerts"));
        // The bundled JRE keystore is tried only when reading the root cacerts gave null and a
        // custom JRE exists.
        if (cacerts == null && hasCustomJRE()) {
            cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + classesDir + "jre/lib/security/cacerts"));
        }
        return cacerts;
    }

    @Override
    public byte[] getLocalPolicyJar() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + classesDir + "local_policy.jar"));
    }

    @Override
    public byte[] getUsExportPolicyJar() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + classesDir + "US_export_policy.jar"));
    }

    @Override
    public DbType detectDbType() {
        for (DbType dbType : DbType.values()) {
            // A driver class name becomes an entry path, e.g. a.b.Driver turns into
            // a/b/Driver.class; the first non-NONE constant in declaration order that matches
            // wins.
            if (DbType.NONE != dbType && entries.keySet().contains(dbType.getJdbcDriverClass().replace(".", "/") +
                    ".class")) {
                return dbType;
            }
        }
        return DbType.NONE;
    }

    private static final String SYSCTL_CONF = "sysctl.conf";

    @Override
    public Pair<String, byte[]> getSysCtlConf() {
        // Checks the root key only, ignoring classesDir, and returns just the name with null
        // bytes.
        if (entries.keySet().contains(SYSCTL_CONF)) {
            return Pair.of(SYSCTL_CONF, null);
        }
        return null;
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        // In live mode nothing is copied and app becomes a link to /live; baseDir is ignored in
        // both branches.
        if (live) {
            ramDisk.createSymLink("app", "/live");
        } else {
            // Pattern.quote makes the dot literal, so only a file named exactly jmxremote.password
            // is matched by this pattern.
            ramDisk.installDirectory(file, "app", true, Pattern.quote("jmxremote.password"));
        }
    }

    @Override
    public byte[] getManifest() {
        // The manifest is always read from the root, not from under classesDir.
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/META-INF/MANIFEST.MF"));
    }

    @Override
    public String getClassPath() {
        return "/app";
    }

    @Override
    public void installCustomJREInto(RamDisk ramDisk, String baseDir) throws IOException {
        ramDisk.createSymLink(baseDir, "/app/" + classesDir + "jre");
    }

    @Override
    public void installNativeBinariesAndLibsInto(RamDisk ramDisk, String nativeDirectory) throws IOException {
        ramDisk.createSymLink(nativeDirectory, "/app/" + classesDir + "native");
    }
}
