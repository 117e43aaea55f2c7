/*
 * Exposes a zipped Play distribution as a payload, keying every lookup on the archive dir: the zip
 * name without ".zip", expected as the top folder inside. The entries map answers existence
 * checks. Files such as application.conf, newrelic.yml, cacerts and policy jars are unzipped from
 * the bytes only when asked for. supports decides whether a zip is taken as Play, and
 * PlayRamDiskBuilder then reads the dir prefix, entries and config through the PlayPayload
 * methods.
 */
package com.fentatra.generator.builder.ramdisk.jvm.play;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.NewRelicConfig;
import com.fentatra.generator.payload.FilePayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayZipPayload extends FilePayload implements PlayPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlayZipPayload.class);

    private static final String CONFIG_FILE = "/conf/application.conf";
    /**
     * Doubled-slash variant of the config path, tried only when the normal path is absent.
     */
    private static final String CONFIG_FILE_PLAY23 = "/conf//application.conf";
    /**
     * Relative to the archive dir, the form that getSysCtlConf reports.
     */
    private static final String SYSCTL_CONF = "conf/sysctl.conf";

    /**
     * Computed once in the constructor from the entry list.
     */
    private final boolean customJRE;

    /**
     * All four conditions must hold. The endsWith check runs first, so containsPlayJars only sees
     * names that contain ".zip".
     */
    public static boolean supports(String name, PayloadFormat format, Map<String, PayloadEntry> entries, boolean live) {
        return name.endsWith(".zip") && PayloadFormat.ZIP == format && containsPlayJars(name, entries) && !live;
    }

    private static boolean containsPlayJars(String name, Map<String, PayloadEntry> entries) {
        // For "shop-1.0.zip" this gives "shop-1.0".
        String dirName = name.substring(0, name.lastIndexOf(".zip"));

        for (String entryName : entries.keySet()) {
            // Accepts both jar name forms, e.g.
            // "shop-1.0/lib/com.typesafe.play.play_2.11-2.5.0.jar".
            if (entryName.startsWith(dirName + "/lib/play.play") || entryName.startsWith(dirName + "/lib/com.typesafe.play.play")) {
                return true;
            }
        }
        return false;
    }

    public PlayZipPayload(File sourceFile, byte[] bytes, Map<String, PayloadEntry> entries) {
        super(sourceFile, bytes, entries);
        // For archive "shop-1.0" this looks for "shop-1.0/conf/jre/bin/java".
        this.customJRE = entries.keySet().contains(getArchiveDir() + "/" + PlayRamDiskBuilder.CUSTOM_JRE_LOCATION + "/bin/java");
    }

    private String getArchiveDir() {
        return name.substring(0, name.lastIndexOf(".zip"));
    }

    @Override
    public PayloadType getType() {
        return PayloadType.PLAY;
    }

    @Override
    public Collection<String> getJavaAgents() {
        // ".+" also matches slashes, so jars in subfolders of conf/javaagents count too.
        String regex = getArchiveDir() + "/conf/javaagents/.+\\.jar";
        Collection<String> javaAgentList = new ArrayList<String>();
        for (String entry : entries.keySet()) {
            if (entry.matches(regex)) {
                // Prefixed with "/app/" to match where the builder installs the archive.
                javaAgentList.add("/app/" + entry);
            }
        }
        return javaAgentList;
    }

    @Override
    public NewRelicConfig getNewRelicConfig() {
        String config = ZipUtils.unzipSingleEntry(bytes, getArchiveDir() + "/conf/newrelic.yml");
        // A null result means the zip has no newrelic.yml.
        if (config == null) {
            return null;
        }
        return new NewRelicConfig(config);
    }

    @Override
    public boolean hasCustomJRE() {
        return customJRE;
    }

    @Override
    public byte[] getCACerts() {
        byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, getArchiveDir() + "/conf/cacerts");
        // Falls back to the bundled JRE's cacerts only when conf/cacerts is absent and a custom
        // JRE exists.
        if (cacerts == null && customJRE) {
            cacerts = ZipUtils.unzipSingleEntryToByteArray(bytes, getArchiveDir() + "/" + PlayRamDiskBuilder.CUSTOM_JRE_LOCATION +  "/lib/security/cacerts");
        }
        return cacerts;
    }

    @Override
    public byte[] getLocalPolicyJar() {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, getArchiveDir() + "/conf/local_policy.jar");
    }

    @Override
    public byte[] getUsExportPolicyJar() {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, getArchiveDir() + "/conf/US_export_policy.jar");
    }

    @Override
    public DbType detectDbType() {
        // Types are tried in enum order, so the first whose driver jar regex matches a lib entry
        // wins. If none match, the result is NONE.
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType && StringUtils.findFirstMatching(entries.keySet(), getArchiveDir() + "/lib/" + dbType.getJdbcDriverJarRegex()) != null) {
                return dbType;
            }
        }

        return DbType.NONE;
    }

    @Override
    public Pair<String, byte[]> getSysCtlConf() {
        if (entries.keySet().contains(getArchiveDir() + "/" + SYSCTL_CONF)) {
            // Only the path below the archive dir (the start dir) is reported; the content is null.
            return Pair.of(SYSCTL_CONF, null);
        }
        return null;
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        // The last pattern matches names ending in "/jmxremote.password" or ".jmxremote.password".
        ramDisk.installZipArchive(bytes, baseDir, null, null, true, ".*[/.]" + Pattern.quote("jmxremote.password"));
    }

    @Override
    public PlayConfig getApplicationConf(TlsType tlsType) {
        // Stays empty when neither config path exists.
        String conf = "";

        // The normal path is checked before the doubled-slash one.
        if (entries.keySet().contains(getArchiveDir() + CONFIG_FILE)) {
            conf = ZipUtils.unzipSingleEntry(bytes, getArchiveDir() + CONFIG_FILE);
            LOGGER.debug("Found application.conf in zip file");
        }
        else if (entries.keySet().contains(getArchiveDir() + CONFIG_FILE_PLAY23)) {
            conf = ZipUtils.unzipSingleEntry(bytes, getArchiveDir() + CONFIG_FILE_PLAY23);
            LOGGER.debug("Found application.conf in zip file");
        }
        else {
            LOGGER.debug("Unable to find application.conf in zip file => using defaults");
        }

        return new PlayConfig(tlsType, conf);
    }

    @Override
    public String getDirPrefix() {
        // The leading slash lets callers form absolute paths by prepending "/app".
        return "/" + getArchiveDir();
    }
}
