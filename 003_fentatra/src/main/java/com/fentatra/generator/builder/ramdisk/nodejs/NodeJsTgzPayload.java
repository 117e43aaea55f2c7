/*
 * Represents a Node.js application supplied as a .tgz whose files sit under a package/ directory,
 * as produced by npm pack. Only package.json and npm-shrinkwrap.json are extracted in the
 * constructor, to build the NodeJsConfig that supplies the app name and version ahead of the file
 * defaults. Installing strips the package/ prefix so the contents land directly in the target
 * directory. Live mode is not supported for this form.
 */
package com.fentatra.generator.builder.ramdisk.nodejs;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.payload.FilePayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJsTgzPayload extends FilePayload implements NodeJsPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeJsTgzPayload.class);
    private static final String PACKAGE_JSON = "package/package.json";
    private static final String NPM_SHRINKWRAP_JSON = "package/npm-shrinkwrap.json";
    private static final String SYSCTL_CONF = "package/sysctl.conf";

    private final NodeJsConfig nodeJsConfig;

    public static boolean supports(String name, PayloadFormat format, Map<String, PayloadEntry> entries, boolean live) {
        // The package.json lookup uses the package/ prefix, so a tarball without that top-level
        // directory is not recognised.
        return name.endsWith(".tgz") && PayloadFormat.TARGZ == format && entries.keySet().contains(PACKAGE_JSON) && !live;
    }

    public NodeJsTgzPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) {
        super(file, bytes, entries);
        // Reads only the two JSON entries from the archive bytes rather than unpacking everything.
        Map<String, byte[]> files = ZipUtils.untarGzEntriesToByteArrays(bytes, PACKAGE_JSON, NPM_SHRINKWRAP_JSON);
        String packageJson = StringUtils.toUtf8String(files.get(PACKAGE_JSON));
        String npmShrinkwrapJson = StringUtils.toUtf8String(files.get(NPM_SHRINKWRAP_JSON));
        nodeJsConfig = new NodeJsConfig(packageJson, npmShrinkwrapJson);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.NODEJS;
    }

    @Override
    public String getNodeExecutable() {
        // Always plain node, since supports() excludes live mode and node-supervisor is never
        // installed.
        return "node";
    }

    @Override
    public NodeJsConfig getNodeJsConfig() {
        return nodeJsConfig;
    }

    @Override
    public Pair<String, byte[]> getSysCtlConf() {
        if (entries.keySet().contains(SYSCTL_CONF)) {
            // Installation strips package/, so the file lies directly in the start dir.
            return Pair.of("sysctl.conf", null);
        }
        return null;
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        // Unpacks into baseDir with the package prefix removed, so package/package.json becomes
        // baseDir/package.json.
        ramDisk.installTarGzArchive(bytes, baseDir, "package", true);
    }

    @Override
    public AppName extractAppName() {
        AppName name = nodeJsConfig.getName();
        if (name != null) {
            return name;
        }
        // Falls back to the file-based name only when package.json gave no valid name.
        return super.extractAppName();
    }

    @Override
    public Version extractVersion(boolean fallback) {
        Version version = nodeJsConfig.getVersion();
        if (version != null) {
            LOGGER.debug("Detected version in package.json: " + version);
            return version;
        }
        // A version missing from package.json, or one Version rejected, defers to the inherited
        // extraction with the caller's fallback flag.
        return super.extractVersion(fallback);
    }
}
