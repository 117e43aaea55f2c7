/*
 * Builds the Node.js variant of the image archive by filling in the hooks of InitrdBuilder. The
 * constructor reads the payload's parsed package.json and picks the Node.js component. It prefers
 * a fixed engines version when the configuration names no such component. Later, writeExtraFiles
 * unpacks only the node binary and LICENSE from that component's archive. The same package.json
 * data decides the detected database and the launch command, and the configured ports supply PORT.
 * The paths used here (/app, /nodejs/bin, /app/native) must agree with where payload and runtime
 * files are placed.
 */
package com.fentatra.generator.nodejs;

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
import com.fentatra.generator.builder.context.GeneratorContext;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.PropertiesConfig;
import com.fentatra.generator.initrd.InitrdBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodejsGenerator extends InitrdBuilder<NodejsPayload> {
	private static final Logger logger = LoggerFactory.getLogger(NodejsGenerator.class);
	/**
	 * Put before a script path so it runs under the payload's node command; the $debug token is
	 * kept literally in the string and is not resolved in Java.
	 */
	private final String launchPrefix;

	private Component nodejsComponent;

	private PackageJson packageJson;

	public NodejsGenerator(GeneratorContext context, ComponentFactory componentFactory, PropertiesConfig config, Collection<Component> components) {
		super(context, componentFactory, config, components);

		// Reads payload here, so this depends on the base constructor having already set it.
		this.launchPrefix = payload.getNodeCommand() + " $debug ";

		this.packageJson = payload.getPackageJson();

		// Add Node.js component

		if (!config.getComponents().containsKey(ComponentId.NODEJS) && packageJson.nodeVersion != null) {
			// Reached only when the configuration names no Node.js component and package.json gave
			// an engines version that Version accepted; a rejected value leaves nodeVersion null
			// and takes the else branch.
			logger.debug("Auto-detected Node.js version in package.json: " + packageJson.nodeVersion);
			nodejsComponent = componentFactory.create(ComponentId.NODEJS, packageJson.nodeVersion);
		} else {
			nodejsComponent = createComponent(ComponentId.NODEJS);
		}
		// writeExtraFiles later reads this component's source and version, so it has to be chosen
		// before the archive is written.
		this.components.add(nodejsComponent);
	}

	/**
	 * Buffers the component source in memory and unpacks from it into nodejs/ only bin/node and
	 * LICENSE, under node-v<version>-linux-x64/; for version 20.11.0 that root is
	 * node-v20.11.0-linux-x64/. The resulting nodejs/bin is what getPathSuffix adds to PATH.
	 */
	@Override
	protected final void writeExtraFiles() throws IOException {
		archive.addDirectory("nodejs");
		byte[] nodejsBytes = IOUtils.copyToByteArray(nodejsComponent.source);
		String fileLocation = "node-v" + nodejsComponent.version + "-linux-x64/";
		archive.addArchive("nodejs/", fileLocation, "^bin/node$|^LICENSE$", false, new org.apache.commons.compress.a.c.a(new ByteArrayInputStream(nodejsBytes)));
	}

	/**
	 * Adds the HTTP port only when neither HTTP nor HTTPS is configured, so a lone HTTPS port is
	 * left untouched; the message is logged only while initialized is false.
	 */
	@Override
	protected final void checkConfig() {
		if (!config.ports.containsKey(PortName.HTTP) && !config.ports.containsKey(PortName.HTTPS)) {
			Port autoPortValue = Port.HTTP;
			config.ports.put(PortName.HTTP, autoPortValue);

			if (!initialized) {
				logger.debug("Auto-configured http port to 80");
			}
		}
	}

	/**
	 * Looks at names gathered from both package.json and package-lock.json; when both pg and mysql
	 * are present, PostgreSQL wins because it is tested first.
	 */
	@Override
	protected final DbType detectDbType() {
		if (packageJson.hasDependency("pg")) {
			return DbType.POSTGRESQL;
		} else if (packageJson.hasDependency("mysql")) {
			return DbType.MYSQL;
		} else {
			return DbType.NONE;
		}
	}

	/**
	 * HTTPS takes precedence: with HTTP 8080 and HTTPS 8443 configured, PORT becomes 8443. With
	 * neither port present, PORT is not set at all.
	 */
	@Override
	protected final void addEnvironment(Map<EnvVarName, EnvVarValue> environment) {
		Port port;
		if ((port = config.ports.get(PortName.HTTPS)) == null) {
			port = config.ports.get(PortName.HTTP);
		}

		if (port != null) {
			environment.put(EnvVarName.of("PORT"), EnvVarValue.asIs(port.getNumber() + ""));
		}
	}

	@Override
	protected final String getDataDirectory() {
		return "/app";
	}

	@Override
	protected final void writeCustomFiles() throws IOException {
		// The payload goes under app/, which matches the /app returned by getDataDirectory and
		// passed to the launch template.
		payload.copyTo(archive, "app");

		if (DbType.POSTGRESQL == config.dbType) {
			// AWS RDS SSL support
			archive.addFile("cacerts/rds.pem", false, IOUtils.copyToByteArray("rds-combined-ca-bundle.pem"));
		}

		// The self-signed certificate and key are added only for ACM TLS, next to the app under
		// app-config/.
		if (config.tlsType == TlsType.ACM) {
			archive.addFile("app-config/fentatra-selfsigned-cert.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-cert.pem"));
			archive.addFile("app-config/fentatra-selfsigned-key.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-key.pem"));
		}
	}

	/**
	 * Throws when package.json has neither main nor a start script. With no start script, it runs
	 * main through launchPrefix. Otherwise it uses the start script, rejecting ones that need npm
	 * or yarn.
	 */
	@Override
	protected final String buildLaunchScript(String extraLaunchParams, Map<EnvVarName, EnvVarValue> environment) {
		if (packageJson.mainScript == null && packageJson.startScript == null) {
			throw new FentatraException("Unable to determine how to start application => ensure either main or a start script is defined in package.json");
		}

		String startScript;
		if (packageJson.startScript == null) {
			startScript = this.launchPrefix + packageJson.mainScript;
		} else {
			startScript = packageJson.startScript;
			if (startScript.startsWith("npm ")) {
				throw new FentatraException("Your application is configured to use \"" + startScript + "\" to start, however npm is not present inside a Fentatra image => ensure all yarn build steps have run first and your application only needs node to start");
			}

			if (startScript.startsWith("yarn ")) {
				throw new FentatraException("Your application is configured to use \"" + startScript + "\" to start, however yarn is not present inside a Fentatra image => ensure all yarn build steps have run first and your application only needs node to start");
			}

			// Only a leading "node " is rewritten. For example, "node server.js" becomes
			// launchPrefix + "server.js", so the payload's node command and $debug replace the
			// bare node. Any other start script is passed through unchanged.
			if (startScript.startsWith("node ")) {
				startScript = this.launchPrefix + packageJson.startScript.substring("node ".length());
			}
		}
		return Template.process("generator/launch-nodejs.template", "/app", startScript, extraLaunchParams);
	}

	/**
	 * The leading colon lets this be appended to an existing PATH; /nodejs/bin is where
	 * writeExtraFiles unpacks node.
	 */
	@Override
	protected final String getPathSuffix() {
		return ":/nodejs/bin:/app/native/bin";
	}

	@Override
	protected final String getLibraryPathSuffix() {
		return ":/app/native/lib";
	}
}
