/*
 * Extends the jar generator for Dropwizard services. checkConfig chooses the config bytes and
 * parses them into a ServerConfig, fills in the ports, payload path and healthcheck path the user
 * left unset, and then runs the parent checks. The usingDefaultConfig flag it sets decides whether
 * writeFiles writes the default file to app-config and which config path findPayloadPort passes to
 * the server command, so checkConfig must run before both. getMainClassSpec puts database system
 * properties ahead of the classpath.
 */
package com.fentatra.generator.payload.jar.dropwizard;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.builder.context.GeneratorContext;
import com.fentatra.generator.payload.jar.PayloadGenerator;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.PropertiesConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator for Dropwizard jars. It uses the jar's fentatra.yml, or a bundled default when that is
 * absent or unparseable.
 */
public class DropwizardPayloadGenerator extends PayloadGenerator<DropwizardPayload> {

	private static final Logger log = LoggerFactory.getLogger(DropwizardPayloadGenerator.class);

	/**
	 * Read once per class; the TLS variant is chosen only for ACM TLS.
	 */
	private static final byte[] defaultConfig = IOUtils.copyToByteArray("generator/dropwizard/fentatra.yml");
	private static final byte[] defaultTlsConfig = IOUtils.copyToByteArray("generator/dropwizard/fentatra-tls.yml");

	/**
	 * Config text from the jar or from a default; set only in checkConfig.
	 */
	private byte[] configBytes;
	/**
	 * Set once a default has replaced the jar's own config.
	 */
	private boolean usingDefaultConfig;

	public DropwizardPayloadGenerator(GeneratorContext context, ComponentFactory componentFactory, PropertiesConfig config,
			Collection<Component> devTime) {
		super(context, componentFactory, config, devTime);
	}

	@Override
	public final void writeFiles() throws IOException {
		super.writeFiles();
		// The jar's own config needs no copy; only a default has to be written into the image.
		if (usingDefaultConfig) {
			writer.addFile("app-config/fentatra.yml", false, configBytes);
		}
	}

	@Override
	public final void checkConfig() {
		configBytes = payload.getConfigFile();
		if (configBytes != null) {
			if (!quiet) {
				log.debug("Found fentatra.yml in jar file");
			}
		}
		else {
			if (!quiet) {
				log.debug("Unable to find fentatra.yml in jar file => using default configuration file");
			}
			useDefaultConfig();
		}
		ServerConfig serverConfig;
		// If the chosen bytes fail with the caught exception, the default is loaded and parsed; a
		// failure on that second parse is not caught.
		try {
			serverConfig = new ServerConfig(new String(configBytes, StandardCharsets.UTF_8));
		}
		catch (org.c.a.c.c e) {
			if (!quiet) {
				log.warn("Invalid Dropwizard config file fentatra.yml (" + e.getMessage() + ") => falling back to default configuration file");
			}
			useDefaultConfig();
			serverConfig = new ServerConfig(new String(configBytes, StandardCharsets.UTF_8));
		}
		// File ports only fill names the user has not set: a user HTTP port stays, while an admin
		// port from the file is added.
		for (Map.Entry<PortName, Port> port : serverConfig.ports.entrySet()) {
			if (!config.getPorts().containsKey(port.getKey())) {
				config.getPorts().put(port.getKey(), port.getValue());
				if (!quiet) {
					log.debug("Auto-configured " + port.getKey().getName() + " port to " + port.getValue());
				}
			}
		}
		if (!StringUtils.hasLength(config.payloadPath)) {
			config.setPayloadPath(serverConfig.basePath);
			if (!quiet) {
				log.debug("Auto-configured payload path to " + config.payloadPath);
			}
		}
		if (!StringUtils.hasLength(config.healthcheckPath)) {
			config.setHealthcheckPath(serverConfig.healthcheckPath);
			if (!quiet) {
				log.debug("Auto-configured healthcheck path to " + config.healthcheckPath);
			}
		}

		// The parent runs last, so its default HTTP port applies only if neither the user nor the
		// config supplied any port.
		super.checkConfig();
	}

	private void useDefaultConfig() {
		configBytes = config.tlsType == TlsType.ACM ? defaultTlsConfig : defaultConfig;
		usingDefaultConfig = true;
	}

	@Override
	public final String getMainClassSpec() {
		String jvmOverrides = "";
		DbType dbType = config.dbType;
		// NONE and null both skip the overrides. Connection values stay as $FENTATRA_DATABASE_*
		// references and are not resolved here.
		if (dbType != null && DbType.NONE != dbType) {
			jvmOverrides += ( //
					"\"-Ddw.database.driverClass=" + dbType.getJdbcDriverClass() + "\" " //
							+ "\"-Ddw.database.url=$FENTATRA_DATABASE_URL\" " //
							+ "\"-Ddw.database.user=$FENTATRA_DATABASE_USER\" " //
							+ "\"-Ddw.database.password=$FENTATRA_DATABASE_PASSWORD\" " //
			);
		}
		// The overrides come before the classpath; with no database the result starts with a
		// space.
		return jvmOverrides + " " + super.getMainClassSpec();
	}

	@Override
	public final void findPayloadPort(Map<EnvVarName, EnvVarValue> envVars) {
		super.findPayloadPort(envVars);
		// User-set main arguments are kept. Otherwise the server command names
		// /app-config/fentatra.yml for a default, or the bare fentatra.yml for the jar's own
		// config.
		if (envVars.get(EnvVarName.FENTATRA_JVM_MAIN_ARGS) == null) {
			envVars.put(EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.asIs("server " + (usingDefaultConfig ? "/app-config/" : "") + "fentatra.yml"));
		}
	}
}
