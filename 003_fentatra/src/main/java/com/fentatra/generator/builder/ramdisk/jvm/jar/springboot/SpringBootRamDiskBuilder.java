package com.fentatra.generator.builder.ramdisk.jvm.jar.springboot;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarRamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Builds the image for a Spring Boot jar. It reads the app's own config files to fill in the
 * ports, paths and health check that the spec leaves unset.
 */
public class SpringBootRamDiskBuilder extends JarRamDiskBuilder<SpringBootPayload> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpringBootRamDiskBuilder.class);

    private SpringBootConfig springBootConfig;

    public SpringBootRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);
    }

    @Override
    protected void doAdjustSpecBasedOnConfig() {
        // Each later load replaces keys set by earlier ones. The built-in defaults lose to the
        // root files, the root files lose to the profile files, and config/ files beat all of the
        // root ones.
        Properties config = getDefaultConfig();

        loadPropFile(config, "application.properties");
        loadYamlFile(config, "application.yml");
        loadPropFile(config, "application-default.properties");
        loadYamlFile(config, "application-default.yml");

        // JHipster payloads use the prod profile and all others use fentatra. This must match the
        // SPRING_PROFILES_ACTIVE value set in adjustEnvVars.
        if (payload.getType() == PayloadType.JHIPSTER) {
            loadPropFile(config, "application-prod.properties");
            loadYamlFile(config, "application-prod.yml");
        } else {
            loadPropFile(config, "application-fentatra.properties");
            loadYamlFile(config, "application-fentatra.yml");
        }

        loadPropFile(config, "config/application.properties");
        loadYamlFile(config, "config/application.yml");
        loadPropFile(config, "config/application-default.properties");
        loadYamlFile(config, "config/application-default.yml");

        if (payload.getType() == PayloadType.JHIPSTER) {
            loadPropFile(config, "config/application-prod.properties");
            loadYamlFile(config, "config/application-prod.yml");
        } else {
            loadPropFile(config, "config/application-fentatra.properties");
            loadYamlFile(config, "config/application-fentatra.yml");
        }

        boolean actuator = payload.hasActuator();
        if (actuator && !messagesDisplayed) LOGGER.debug("Found Spring Boot Actuator");
        // springBootConfig is only set here. adjustEnvVars reads it, so this method must run
        // first.
        springBootConfig = new SpringBootConfig(config, actuator, payload.isSpringBoot1());
        autoConfigurePorts(springBootConfig.getPorts());
        // Values already set in the spec are kept. Only null ones are filled from the app config.
        if (spec.getPayloadPort() == null) {
            spec.setPayloadPort(springBootConfig.getPayloadPort());
            if (!messagesDisplayed) LOGGER.debug("Auto-configured payload port to " + spec.getPayloadPort());
        }
        if (spec.getPayloadPath() == null) {
            spec.setPayloadPath(springBootConfig.getPayloadPath());
            if (!messagesDisplayed) LOGGER.debug("Auto-configured payload path to " + spec.getPayloadPath());
        }
        // JHipster payloads never get a health check port or path derived from the config.
        if (spec.getHealthcheckPort() == null && payload.getType() != PayloadType.JHIPSTER) {
            spec.setHealthcheckPort(springBootConfig.getHealthcheckPort());
            if (!messagesDisplayed) LOGGER.debug("Auto-configured healthcheck port to " + spec.getHealthcheckPort());
        }
        if (spec.getHealthcheckPath() == null && payload.getType() != PayloadType.JHIPSTER) {
            spec.setHealthcheckPath(springBootConfig.getHealthcheckPath());
            if (!messagesDisplayed) LOGGER.debug("Auto-configured healthcheck path to " + spec.getHealthcheckPath());
        }

        super.doAdjustSpecBasedOnConfig();
    }

    /**
     * Seeds values that any loaded file may override. For example, server.port=9090 in
     * application.properties replaces 8080.
     */
    private Properties getDefaultConfig() {
        Properties config = new Properties();
        if (spec.getTlsType() == TlsType.ACM) {
            // With ACM the app serves HTTPS on 443 using the self-signed keystore
            config.setProperty("server.port", "443");
            config.setProperty("server.ssl.enabled", "true");
            config.setProperty("server.ssl.key-store", "/app-config/fentatra-selfsigned.jks");
            config.setProperty("server.ssl.key-store-password", "fentatra-selfsigned");
        } else {
            config.setProperty("server.port", "8080");
        }
        return config;
    }

    @Override
    protected String getMainClass() {
        return payload.getMainClass();
    }

    /**
     * A missing file is skipped. A read failure is only logged, so the build goes on with the keys
     * gathered so far.
     */
    private void loadPropFile(Properties config, String propFile) {
        String applicationProperties = payload.getConfigFile(propFile);
        if (applicationProperties != null) {
            LOGGER.debug("Found " + propFile + " in jar file");
            try {
                config.load(new StringReader(applicationProperties));
            } catch (IOException e) {
                LOGGER.warn("Unable to read " + propFile + ": " + e.getMessage());
            }
        }

    }

    private void loadYamlFile(Properties config, String yamlFile) {
        String applicationYml = payload.getConfigFile(yamlFile);
        if (applicationYml != null) {
            LOGGER.debug("Found " + yamlFile + " in jar file");
            try {
                loadYamlIntoProperties(config, applicationYml);
            } catch (YAMLException e) {
                LOGGER.warn("Unable to read " + yamlFile + ": " + e.getMessage());
            }
        }
    }

    /**
     * Loads the documents of a Spring Boot yaml file into the given properties.
     *
     * @param config the properties collection to modify
     *
     *  <ul>
     *      <li>Documents without 'spring.profiles' or with 'spring.profiles' set to default are merged in order</li>
     *      <li>Documents with 'spring.profiles' set to the active profile (prod for JHipster, else fentatra) are merged afterwards and override them</li>
     *      <li>All other documents are ignored</li>
     *  </ul>
     */
    @SuppressWarnings("unchecked")
    void loadYamlIntoProperties(Properties config, String applicationYml) {
        // SafeConstructor limits the parse to standard YAML types. Empty documents between "---"
        // separators come back as null and are skipped.
        Iterator<Object> yamls = new Yaml(new SafeConstructor()).loadAll(applicationYml).iterator();
        Map<String, String> defaultProfile = new LinkedHashMap<>();
        Map<String, String> activeProfile = new LinkedHashMap<>();
        while (yamls.hasNext()) {
            Map<Object, Object> yml = (Map<Object, Object>) yamls.next();
            if (yml == null) {
                continue;
            }
            // The "spring.profiles" lookup relies on nested keys being flattened to dotted names.
            Map<String, String> flat = CollectionUtils.flattenMap(yml);
            String profile = flat.get("spring.profiles");
            // The match is exact. A document with "spring.profiles: fentatra,dev" equals neither
            // value and is dropped.
            if (profile == null || "default".equals(profile)) {
                defaultProfile.putAll(flat);
            }
            else {
                if (((payload.getType() == PayloadType.JHIPSTER) ? "prod" : "fentatra").equals(profile)) {
                    activeProfile.putAll(flat);
                }
            }
        }

        // Both maps are filled from the whole file first. So an active profile document wins even
        // if a default document comes after it.
        config.putAll(defaultProfile);
        config.putAll(activeProfile);

    }

    @Override
    protected void adjustEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        super.adjustEnvVars(envVars);
        String activeSpringProfile = (payload.getType() == PayloadType.JHIPSTER) ? "prod" : "fentatra";
        putIfAbsent(envVars, EnvVarName.of("SPRING_PROFILES_ACTIVE"), EnvVarValue.asIs(activeSpringProfile));
        putIfAbsent(envVars, EnvVarName.of("MANAGEMENT_HEALTH_DISKSPACE_PATH"), EnvVarValue.asIs("/tmp"));
        // isSslEnabled() + "" yields "true" or "false".
        putIfAbsent(envVars, EnvVarName.of("SERVER_SSL_ENABLED"), EnvVarValue.asIs(springBootConfig.isSslEnabled() + ""));
        putIfAbsent(envVars, EnvVarName.of("SERVER_SSL_KEY_STORE"), EnvVarValue.asIs(springBootConfig.getSslKeyStore()));
        putIfAbsent(envVars, EnvVarName.of("SERVER_SSL_KEY_STORE_PASSWORD"), EnvVarValue.asIs(springBootConfig.getSslKeyStorePassword()));
        // For an HTTP or HTTPS payload port, point Spring Boot explicitly at that port
        if (PortName.HTTPS.equals(spec.getPayloadPort()) || PortName.HTTP.equals(spec.getPayloadPort())) {
            // The name is upper-cased with a fixed locale so the result does not depend on the
            // JVM's locale. For example, an HTTPS payload port gives
            // SERVER_PORT=$FENTATRA_PORTS_HTTPS.
            putIfAbsent(envVars, EnvVarName.of("SERVER_PORT"), EnvVarValue.flexi("$FENTATRA_PORTS_" + spec.getPayloadPort().getName().toUpperCase(Locale.ENGLISH)));
        }
    }

    @Override
    protected void addAdditionalPreCmds(List<String> preCmds) {
        super.addAdditionalPreCmds(preCmds);
        // Database settings are mapped only when a database type other than NONE is set.
        if (spec.getDbType() != null && DbType.NONE != spec.getDbType()) {
            preCmds.add("export SPRING_DATASOURCE_URL=$FENTATRA_DATABASE_URL\n" +
                    "export SPRING_DATASOURCE_USERNAME=$FENTATRA_DATABASE_USER\n" +
                    "export SPRING_DATASOURCE_PASSWORD=$FENTATRA_DATABASE_PASSWORD");
        }
        // This test runs in the shell at boot. When FENTATRA_TMP is 0, the disk space check is
        // turned off. That check points at /tmp through MANAGEMENT_HEALTH_DISKSPACE_PATH.
        preCmds.add("if [ $FENTATRA_TMP -eq 0 ]; then\n" +
                "  export MANAGEMENT_HEALTH_DISKSPACE_ENABLED=false\n" +
                "fi");
    }
}
