/*
 * Fills in a Spring Boot image configuration from the application's own properties and YAML files.
 * buildProperties seeds defaults from the TLS type and layers the configuration files in a fixed
 * override order. It hands the merged Properties to PortSettings, then copies the detected ports,
 * payload path and health check into config only where they were left unset. The PortSettings
 * result is kept in settings and read again by addEnvVars, so buildProperties must run first. The
 * profile addEnvVars activates (prod for JHipster, fentatra otherwise) is the one whose files and
 * YAML documents buildProperties merged.
 */
package com.fentatra.generator.springboot.payload;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.build.context.GeneratorContext;
import com.fentatra.generator.build.initrd.app.jvm.PayloadGenerator;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.PropertiesConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.c.a.c_2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A specialized version of PayloadGenerator for Spring Boot payloads, optimized to
 * auto-detect a number of configuration attributes.
 */
public class SpringBootGenerator extends PayloadGenerator<SpringBootPayload> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpringBootGenerator.class);

    /**
     * Null until buildProperties runs; addEnvVars dereferences it.
     */
    private PortSettings settings;

    public SpringBootGenerator(GeneratorContext ctx, ComponentFactory cf, PropertiesConfig config, Collection<Component> javaComponents) {
        super(ctx, cf, config, javaComponents);
    }

    @Override
    protected final void buildProperties() {
        Properties props = new Properties();
        // These seeds sit below every loaded file, so any server.port or server.ssl key in the
        // application overrides them; with ACM the seeds alone already make PortSettings choose
        // HTTPS on 443.
        if (config.tlsType == TlsType.ACM) {
            props.setProperty("server.port", "443");
            props.setProperty("server.ssl.enabled", "true");
            props.setProperty("server.ssl.key-store", "/app-config/fentatra-selfsigned.jks");
            props.setProperty("server.ssl.key-store-password", "fentatra-selfsigned");
        } else {
            props.setProperty("server.port", "8080");
        }

        // Each later file overrides keys from earlier ones. config/ files override root files, and
        // profile files override default ones. JHipster loads the prod profile instead of fentatra,
        // matching SPRING_PROFILES_ACTIVE in addEnvVars.
        this.loadPropertiesFile(props, "application.properties");
        // In each location the YAML file loads after the properties file of the same name, so its
        // keys win.
        this.loadYamlFile(props, "application.yml");
        this.loadPropertiesFile(props, "application-default.properties");
        this.loadYamlFile(props, "application-default.yml");
        if (payload.getPayloadType() == PayloadType.JHIPSTER) {
            this.loadPropertiesFile(props, "application-prod.properties");
            this.loadYamlFile(props, "application-prod.yml");
        } else {
            this.loadPropertiesFile(props, "application-fentatra.properties");
            this.loadYamlFile(props, "application-fentatra.yml");
        }
        this.loadPropertiesFile(props, "config/application.properties");
        this.loadYamlFile(props, "config/application.yml");
        this.loadPropertiesFile(props, "config/application-default.properties");
        this.loadYamlFile(props, "config/application-default.yml");
        if (payload.getPayloadType() == PayloadType.JHIPSTER) {
            this.loadPropertiesFile(props, "config/application-prod.properties");
            this.loadYamlFile(props, "config/application-prod.yml");
        } else {
            this.loadPropertiesFile(props, "config/application-fentatra.properties");
            this.loadYamlFile(props, "config/application-fentatra.yml");
        }

        boolean actuatorPresent = payload.hasActuator();
        if (actuatorPresent && !quiet) {
            LOGGER.debug("Found Spring Boot Actuator");
        }
        // PortSettings runs after every file is merged, so it sees only the final value of each
        // key.
        this.settings = new PortSettings(props, actuatorPresent);

        // Register the detected ports
        addPorts(settings.ports);

        // Default the payload port and path
        if (config.payloadPort == null) {
            // A user-supplied payload port is kept; otherwise the primary port is taken, which is
            // HTTPS or HTTP depending on the detected SSL setting.
            config.payloadPort = settings.primaryPort;
            if (!quiet) {
                LOGGER.debug("Auto-configured payload port to " + config.payloadPort);
            }
        }
        if (!StringUtils.hasLength(config.payloadPath)) {
            config.setPayloadPath(settings.contextPath);
            if (!quiet) {
                LOGGER.debug("Auto-configured payload path to " + config.payloadPath);
            }
        }

        // Default the healthcheck port and path (not for JHipster)
        if (config.healthcheckPort == null && payload.getPayloadType() != PayloadType.JHIPSTER) {
            // JHipster payloads skip both health check defaults and keep whatever config already
            // holds.
            config.healthcheckPort = settings.healthPort;
            if (!quiet) {
                LOGGER.debug("Auto-configured healthcheck port to " + config.healthcheckPort);
            }
        }
        if (!StringUtils.hasLength(config.healthcheckPath) && payload.getPayloadType() != PayloadType.JHIPSTER) {
            config.setHealthcheckPath(settings.healthPath);
            if (!quiet) {
                LOGGER.debug("Auto-configured healthcheck path to " + config.healthcheckPath);
            }
        }

        // Called only after config has been defaulted, so the base step works with the detected
        // values.
        super.buildProperties();
    }

    @Override
    protected final String getMainClass() {
        return payload.getStartClass();
    }

    private void loadPropertiesFile(Properties props, String filename) {
        // A null from readFile is taken as an absent file and skipped. Properties.load overwrites
        // keys already present, which is how later files override earlier ones.
        String text = payload.readFile(filename);
        if (text != null) {
            LOGGER.debug("Found " + filename + " in jar file");
            try {
                props.load(new StringReader(text));
            } catch (IOException e) {
                LOGGER.warn("Unable to read " + filename + ": " + e.getMessage());
            }
        }
    }

    private void loadYamlFile(Properties props, String filename) {
        // A file whose parse throws the exception type caught below is logged and skipped, and the
        // keys loaded before it stay in place.
        String text = payload.readFile(filename);
        if (text != null) {
            LOGGER.debug("Found " + filename + " in jar file");
            try {
                mergeYamlProfiles(props, text);
            } catch (org.c.a.c.c e) {
                LOGGER.warn("Unable to read " + filename + ": " + e.getMessage());
            }
        }
    }

    /**
     * Merges the non-profile and the deployment profile properties of all YAML documents into a
     * properties instance. The deployment profile properties override the others; other profiles are skipped.
     */
    @SuppressWarnings("unchecked")
    private void mergeYamlProfiles(Properties props, String text) {
        // Each element of the result is taken as one document; null elements are skipped and the
        // rest are cast to maps and flattened before the profile test.
        Iterator<Object> iter = new c_2().a(text).iterator();

        Map<Object, Object> nonProfileProperties = new LinkedHashMap<>();
        Map<Object, Object> fentatraProperties = new LinkedHashMap<>();
        while (iter.hasNext()) {
            Object object = iter.next();
            if (object != null) {
                Map<String, Object> importantStuff = CollectionUtils.flattenMap((Map<String, Object>) object);
                // A document with no spring.profiles value or the value default counts as common,
                // one naming the deployment profile overrides it, and any other profile is
                // dropped.
                String profile = (String) importantStuff.get("spring.profiles");
                if (profile == null || "default".equals(profile)) {
                    nonProfileProperties.putAll(importantStuff);
                } else if ((payload.getPayloadType() == PayloadType.JHIPSTER ? "prod" : "fentatra").equals(profile)) {
                    fentatraProperties.putAll(importantStuff);
                }
            }
        }

        // Common properties go in before profile ones, so a profile value wins whatever the
        // document order: server.port 8080 in a plain document and 9000 in a fentatra document
        // gives 9000. Within each group later documents override earlier ones.
        props.putAll(nonProfileProperties);
        props.putAll(fentatraProperties);
    }

    @Override
    protected final void addEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        super.addEnvVars(envVars);

        String profile = payload.getPayloadType() == PayloadType.JHIPSTER ? "prod" : "fentatra";
        envVars.put(EnvVarName.of("SPRING_PROFILES_ACTIVE"), EnvVarValue.asIs(profile));

        // Path used by the disk space health check
        envVars.put(EnvVarName.of("MANAGEMENT_HEALTH_DISKSPACE_PATH"), EnvVarValue.asIs("/tmp"));

        // Pass the detected SSL settings on
        envVars.put(EnvVarName.of("SERVER_SSL_ENABLED"), EnvVarValue.asIs(Boolean.toString(settings.sslEnabled)));
        // These are the values PortSettings resolved, placeholder defaults included, so the
        // running application sees the same SSL setup the ports were derived from.
        envVars.put(EnvVarName.of("SERVER_SSL_KEY_STORE"), EnvVarValue.asIs(settings.keyStore));
        envVars.put(EnvVarName.of("SERVER_SSL_KEY_STORE_PASSWORD"), EnvVarValue.asIs(settings.keyStorePassword));

        // SERVER_PORT is bound only when the payload port is the main HTTP or HTTPS port. Its
        // value names that port's variable, e.g. a port named https gives $FENTATRA_PORTS_HTTPS,
        // and the English locale keeps the upper-casing independent of the default locale.
        if (PortName.HTTPS.equals(config.payloadPort) || PortName.HTTP.equals(config.payloadPort)) {
            envVars.put(EnvVarName.of("SERVER_PORT"), EnvVarValue.flexi("$FENTATRA_PORTS_" + config.payloadPort.getName().toUpperCase(Locale.ENGLISH)));
        }
    }

    @Override
    protected final void addExportCommands(List<String> commands) {
        super.addExportCommands(commands);

        // Bind the Spring datasource to the configured database, if there is one
        if (config.dbType != null && DbType.NONE != config.dbType) {
            commands.add("export SPRING_DATASOURCE_URL=$FENTATRA_DATABASE_URL\n" +
                         "export SPRING_DATASOURCE_USERNAME=$FENTATRA_DATABASE_USER\n" +
                         "export SPRING_DATASOURCE_PASSWORD=$FENTATRA_DATABASE_PASSWORD");
        }

        // Disable the disk space health check when $FENTATRA_TMP is 0
        commands.add("if [ $FENTATRA_TMP -eq 0 ]; then\n" +
                     "  export MANAGEMENT_HEALTH_DISKSPACE_ENABLED=false\n" +
                     "fi");
    }
}
