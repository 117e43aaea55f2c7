/*
 * Builds the ramdisk for a Node.js application from its payload and a Node.js component. The
 * constructor reads the payload's NodeJsConfig and picks the Node.js version, preferring the
 * spec's explicit component over the engines version in package.json. The other overrides are
 * build hooks: they unpack the node binary, add an HTTP port when none is set, infer the database
 * from dependencies, export PORT, install the app under /app with certificates, and turn
 * package.json's main or start script into the launch command.
 */
package com.fentatra.generator.builder.ramdisk.nodejs;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.RamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJsRamDiskBuilder extends RamDiskBuilder<NodeJsPayload> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeJsRamDiskBuilder.class);
    /**
     * Keeps only the node binary and the license from the Node.js distribution archive.
     */
    static final String NODEJS_INCLUDE_REGEX = "^bin/node$" +
            "|^LICENSE$";

    private final String nodeStartCmd;
    private Component nodejs;
    private NodeJsConfig nodeJsConfig;

    public NodeJsRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);
        nodeJsConfig = payload.getNodeJsConfig();
        // The trailing $debug is left for the launch script to expand, giving for example "node
        // $debug " before the script name is appended.
        nodeStartCmd = payload.getNodeExecutable() + " $debug ";

        // An engine version in package.json applies only when the spec names no Node.js component;
        // an unparseable engine version falls through to the default component.
        if (!spec.getComponents().containsKey(ComponentId.NODEJS) && nodeJsConfig.getNodeJsVersion() != null) {
            LOGGER.debug("Auto-detected Node.js version in package.json: " + nodeJsConfig.getNodeJsVersion());
            nodejs = inventory.get(ComponentId.NODEJS, nodeJsConfig.getNodeJsVersion());
        } else {
            nodejs = getComponent(ComponentId.NODEJS);
        }
        components.add(nodejs);
    }

    @Override
    protected void doBuild() throws IOException {
        ramDisk.createDir("nodejs");
        // The archive's top-level node-v<version>-linux-x64/ directory is stripped, so the binary
        // ends up at nodejs/bin/node, matching the /nodejs/bin added to PATH.
        ramDisk.installTarXzArchive(nodejs.getBytes(), "nodejs/", "node-v" + nodejs.getVersion() + "-linux-x64/", NODEJS_INCLUDE_REGEX);
    }

    @Override
    protected void doAdjustSpecBasedOnConfig() {
        // A port is added only when neither HTTP nor HTTPS is configured, so an explicit
        // HTTPS-only setup gets no HTTP port.
        if (!spec.getPorts().containsKey(PortName.HTTP) && ! spec.getPorts().containsKey(PortName.HTTPS)) {
            spec.getPorts().put(PortName.HTTP, Port.HTTP);
            if (! messagesDisplayed) {
                LOGGER.debug("Auto-configured http port to 80");
            }
        }
    }

    @Override
    protected DbType detectDbType() {
        // pg is checked first, so an app depending on both pg and mysql is treated as PostgreSQL.
        if (nodeJsConfig.hasDependency("pg")) {
            return DbType.POSTGRESQL;
        }
        if (nodeJsConfig.hasDependency("mysql")) {
            return DbType.MYSQL;
        }
        return DbType.NONE;
    }

    @Override
    protected void doGenerateEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        // Prefer the https port, falling back to http
        Port port = spec.getPorts().get(PortName.HTTPS);
        if (port == null) {
            port = spec.getPorts().get(PortName.HTTP);
        }
        // With no web port configured, PORT is left unset.
        if (port != null) {
            // The app should listen on this port if it wants to receive incoming traffic
            envVars.put(EnvVarName.of("PORT"), EnvVarValue.asIs("" + port.getNumber()));
        }
    }

    @Override
    protected String getStartDir() {
        return "/app";
    }

    @Override
    protected void installPayloadWithDependencies() throws IOException {
        payload.installInto(ramDisk, "app");

        if (DbType.POSTGRESQL == spec.getDbType()) {
            // Add AWS certificates
            ramDisk.createFile("cacerts/rds.pem", false, IOUtils.copyToByteArray("rds-combined-ca-bundle.pem"));
        }
        if (spec.getTlsType() == TlsType.ACM) {
            // Add self-signed certificate
            ramDisk.createFile("app-config/fentatra-selfsigned-cert.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-cert.pem"));
            ramDisk.createFile("app-config/fentatra-selfsigned-key.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-key.pem"));
        }
    }

    @Override
    protected String createLaunchScript(String straceCmd, Map<EnvVarName, EnvVarValue> envVars) {
        // At least one of main or start is required; start wins when both are present.
        if (nodeJsConfig.getMain() == null && nodeJsConfig.getStart() == null) {
            throw new FentatraException("Unable to determine how to start application => ensure either main or a start script is defined in package.json");
        }

        String nodejsCmd;
        if (nodeJsConfig.getStart() == null) {
            // No start script in package.json, so run main with node
            nodejsCmd = nodeStartCmd + nodeJsConfig.getMain();
        } else {
            nodejsCmd = nodeJsConfig.getStart();
            // Commands beginning with npm or yarn are rejected because neither tool is in the
            // image; the trailing space means only the exact word is matched.
            if (nodejsCmd.startsWith("npm ")) {
                throw new FentatraException("Your application is configured to use \"" + nodejsCmd + "\" to start, however npm is not present inside a Fentatra image => " +
                        "ensure all yarn build steps have run first and your application only needs node to start");
            } else if (nodejsCmd.startsWith("yarn ")) {
                throw new FentatraException("Your application is configured to use \"" + nodejsCmd + "\" to start, however yarn is not present inside a Fentatra image => " +
                        "ensure all yarn build steps have run first and your application only needs node to start");
            } else if (nodejsCmd.startsWith("node ")) {
                // Example: start "node server.js" becomes "node $debug server.js", or the
                // node-supervisor command with $debug in live mode; any other start command is
                // used unchanged.
                nodejsCmd = nodeStartCmd + nodeJsConfig.getStart().substring("node ".length());
            }
        }

        return Template.process("generator/launch-nodejs.template", getStartDir(), nodejsCmd, straceCmd);
    }

    @Override
    protected String extraPathDirs() {
        // The leading colon lets the result be appended to an existing PATH; /app/native/bin
        // allows the payload to ship its own executables.
        return ":/nodejs/bin:/app/native/bin";
    }

    @Override
    protected String extraLdLibraryPathDirs() {
        // Like extraPathDirs, the leading colon appends to an existing library path.
        return ":/app/native/lib";
    }
}
