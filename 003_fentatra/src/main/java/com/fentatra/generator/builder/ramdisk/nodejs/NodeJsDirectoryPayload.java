/*
 * Represents a Node.js application supplied as a directory with package.json at its root. The
 * constructor parses package.json and npm-shrinkwrap.json into a NodeJsConfig, which then supplies
 * the app name and version ahead of the directory defaults. In live mode the directory is not
 * copied: a node-supervisor shim is installed and the app directory is linked to /live, and the
 * node command switches to node-supervisor.
 */
package com.fentatra.generator.builder.ramdisk.nodejs;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.payload.DirectoryPayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJsDirectoryPayload extends DirectoryPayload implements NodeJsPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeJsDirectoryPayload.class);
    private static final String SYSCTL_CONF = "sysctl.conf";

    private final NodeJsConfig nodeJsConfig;

    public static boolean supports(PayloadFormat format, File dir, Map<String, PayloadEntry> entries) {
        // A directory whose .yo-rc.json mentions generator-jhipster is rejected here even though
        // it has package.json; without that file, any package.json directory qualifies.
        return PayloadFormat.DIRECTORY == format && entries.keySet().contains("package.json")
                && (
                !entries.keySet().contains(".yo-rc.json")
                        || !IOUtils.copyToString(new File(dir, ".yo-rc.json")).contains("generator-jhipster")
        );
    }

    public NodeJsDirectoryPayload(File directory, long payloadSize, Map<String, PayloadEntry> entries, boolean live) {
        super(directory, payloadSize, entries, live);
        String packageJson = IOUtils.copyToString(new File(file, "package.json"));
        String npmShrinkwrapJson = IOUtils.copyToString(new File(file, "npm-shrinkwrap.json"));
        nodeJsConfig = new NodeJsConfig(packageJson, npmShrinkwrapJson);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.NODEJS;
    }

    @Override
    public Pair<String, byte[]> getSysCtlConf() {
        if (entries.keySet().contains(SYSCTL_CONF)) {
            // Only the name is returned, with no bytes, because the file is installed with the
            // rest of the directory.
            return Pair.of(SYSCTL_CONF, null);
        }
        return null;
    }

    @Override
    public String getNodeExecutable() {
        return live ? "node-supervisor -t -s -k -e js,json" : "node";
    }

    @Override
    public NodeJsConfig getNodeJsConfig() {
        return nodeJsConfig;
    }

    @Override
    public void installInto(RamDisk ramDisk, String baseDir) throws IOException {
        // Live mode links baseDir to /live instead of copying files, so edits there are seen by
        // the running supervisor.
        if (live) {
            // Install live-reload shim
            ramDisk.installTarGzArchive(IOUtils.copyToByteArray("generator/node-supervisor.tar.gz"), "node-supervisor");
            // Puts the supervisor on the image's usr/bin so the node-supervisor command from
            // getNodeExecutable resolves.
            ramDisk.createSymLink("usr/bin/node-supervisor", "/node-supervisor/cli-wrapper.js");
            ramDisk.createSymLink(baseDir, "/live");
        } else {
            ramDisk.installDirectory(file, baseDir, true);
        }
    }

    @Override
    public AppName extractAppName() {
        AppName name = nodeJsConfig.getName();
        if (name != null) {
            return name;
        }
        // Falls back to the directory-based name only when package.json gave no valid name.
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
