/*
 * Builds the ram disk for a Dropwizard payload by adding Dropwizard-specific steps to the generic
 * jar builder. doAdjustSpecBasedOnConfig picks the payload's fentatra.yml or a bundled default,
 * parses it with DropwizardConfig and fills in the ports, payload path and health-check path the
 * spec leaves unset. The defaultConfig flag it sets decides whether installPayloadWithDependencies
 * writes the default to app-config/ and which config path adjustEnvVars passes as main args. Those
 * two steps therefore reflect the choice only after doAdjustSpecBasedOnConfig has run.
 * computeJvmExtraArgs adds database system properties when a database is configured.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarRamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.error.YAMLException;

public class DropwizardRamDiskBuilder extends JarRamDiskBuilder<DropwizardPayload> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DropwizardRamDiskBuilder.class);
    private static final String CONFIG_FILE = "fentatra.yml";

    /**
     * Both defaults are loaded once, when the class is initialized, and shared by every builder
     * instance.
     */
    private static final byte[] DEFAULT_CONFIG = IOUtils.copyToByteArray("generator/dropwizard/fentatra.yml");
    private static final byte[] DEFAULT_TLS_CONFIG = IOUtils.copyToByteArray("generator/dropwizard/fentatra-tls.yml");

    /**
     * Holds whichever config bytes were chosen; useDefaultConfig reassigns it on fallback.
     */
    private byte[] fentatraYmlBytes;
    private boolean defaultConfig;

    public DropwizardRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);
    }

    @Override
    protected void installPayloadWithDependencies() throws IOException {
        super.installPayloadWithDependencies();

        // The payload's own fentatra.yml is already copied to app/ by installInto, so only a
        // default needs writing.
        if (defaultConfig) {
            ramDisk.createFile("app-config/fentatra.yml", false, fentatraYmlBytes);
        }
    }

    @Override
    protected void doAdjustSpecBasedOnConfig() {
        fentatraYmlBytes = payload.getFentatraYml();
        if (fentatraYmlBytes != null) {
            // messagesDisplayed comes from the base builder; when it is set, these log lines are
            // skipped.
            if (!messagesDisplayed) {
                LOGGER.debug("Found " + CONFIG_FILE + " in jar file");
            }
        } else {
            if (!messagesDisplayed) {
                LOGGER.debug("Unable to find " + CONFIG_FILE + " in jar file => using default configuration file");
            }
            useDefaultConfig();
        }

        DropwizardConfig dropwizardConfig;
        // Only YAMLException triggers the fallback; the FentatraException thrown for an empty
        // document is not caught here.
        try {
            // The bytes are decoded as UTF-8 whether they came from the payload or from a default.
            dropwizardConfig = new DropwizardConfig(new String(fentatraYmlBytes, StandardCharsets.UTF_8));
        } catch (YAMLException e) {
            if (!messagesDisplayed) {
                LOGGER.warn("Invalid Dropwizard config file " + CONFIG_FILE + " (" + e.getMessage() + ") => falling back to default configuration file");
            }
            useDefaultConfig();
            // A YAMLException from parsing the bundled default is not caught and propagates to the
            // caller.
            dropwizardConfig = new DropwizardConfig(new String(fentatraYmlBytes, StandardCharsets.UTF_8));
        }

        for (Map.Entry<PortName, Port> portEntry : dropwizardConfig.getPorts().entrySet()) {
            // Ports already in the spec win and only names it lacks are added. For example, a spec
            // that already sets HTTP keeps its value, while ADMIN_HTTP from the config is still
            // added.
            if (!spec.getPorts().containsKey(portEntry.getKey())) {
                spec.getPorts().put(portEntry.getKey(), portEntry.getValue());
                if (!messagesDisplayed) {
                    LOGGER.debug("Auto-configured " + portEntry.getKey().getName() + " port to " + portEntry.getValue());
                }
            }
        }

        // Like the ports, the config's paths only fill gaps; an explicit spec value is kept.
        if (spec.getPayloadPath() == null) {
            spec.setPayloadPath(dropwizardConfig.getPayloadPath());
            if (!messagesDisplayed) {
                LOGGER.debug("Auto-configured payload path to " + spec.getPayloadPath());
            }
        }

        if (spec.getHealthcheckPath() == null) {
            spec.setHealthcheckPath(dropwizardConfig.getHealthcheckPath());
            if (!messagesDisplayed) {
                LOGGER.debug("Auto-configured healthcheck path to " + spec.getHealthcheckPath());
            }
        }

        // The base adjustment runs last, after the Dropwizard values are in the spec.
        super.doAdjustSpecBasedOnConfig();
    }

    private void useDefaultConfig() {
        // The TLS variant is chosen only when the spec's TLS type is ACM.
        fentatraYmlBytes = (spec.getTlsType() == TlsType.ACM) ? DEFAULT_TLS_CONFIG : DEFAULT_CONFIG;
        defaultConfig = true;
    }

    @Override
    protected String computeJvmExtraArgs() {
        String extraArgs = "";

        DbType dbType = spec.getDbType();
        if ((dbType != null) && (DbType.NONE != dbType)) {
            // The dw. properties override the app's database settings. Each argument is wrapped in
            // double quotes so it stays one word; the $FENTATRA_DATABASE_* references are left
            // unexpanded here.
            extraArgs += "\"-Ddw.database.driverClass=" + dbType.getJdbcDriverClass() + "\" " +
                    "\"-Ddw.database.url=$FENTATRA_DATABASE_URL\" " +
                    "\"-Ddw.database.user=$FENTATRA_DATABASE_USER\" \"" +
                    "-Ddw.database.password=$FENTATRA_DATABASE_PASSWORD\" ";
        }

        // With no database, or with DbType.NONE, the result is a single space followed by the base
        // arguments.
        return extraArgs + " " + super.computeJvmExtraArgs();
    }

    @Override
    protected void adjustEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        super.adjustEnvVars(envVars);

        // Keeps main args already set. Otherwise the app's own config is passed as the relative
        // path "fentatra.yml", and a default as "/app-config/fentatra.yml".
        putIfAbsent(envVars, EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.asIs("server " + (defaultConfig ? "/app-config/" : "") + CONFIG_FILE));
    }
}
