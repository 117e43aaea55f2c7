/*
 * Drives image generation for jar payloads on top of JvmGenerator, handing file placement, the JRE
 * and native libraries to the payload under the fixed names app, jre and native. checkConfig
 * supplies a default HTTP port, writeFiles adds the payload and, for ACM TLS, a bundled
 * self-signed keystore. findPayloadPort records the manifest's main class as an environment
 * variable unless one is configured.
 */
package com.fentatra.generator.payload.jar;

import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.util.manifest.ManifestUtils;
import com.fentatra.generator.builder.context.GeneratorContext;
import com.fentatra.generator.jvm.JvmGenerator;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.PropertiesConfig;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadGenerator<P extends Payload> extends JvmGenerator<P> {

	private static final Logger log = LoggerFactory.getLogger(PayloadGenerator.class);

	public PayloadGenerator(GeneratorContext context, ComponentFactory componentFactory, PropertiesConfig config,
			Collection<Component> devTime) {
		super(context, componentFactory, config, devTime);
	}

	@Override
	public void checkConfig() {
		super.checkConfig();

		// The default applies only when the port map is empty; any user-set port suppresses it.
		if (config.ports.isEmpty()) {
			if (!quiet) {
				log.debug("Auto-configured " + PortName.HTTP + " port to " + Port.HTTP);
			}
			config.ports.put(PortName.HTTP, Port.HTTP);
		}
	}

	@Override
	public void writeFiles() throws IOException {
		payload.addFiles(writer, "app");

		if (config.tlsType == TlsType.ACM) {
			writer.addFile("app-config/fentatra-selfsigned.jks", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks"));
		}
	}

	@Override
	protected final String getAppRoot() {
		return "/app";
	}

	@Override
	public String getMainClassSpec() {
		String appPath = payload.getAppRoot();
		// An empty app root gives no classpath option; otherwise the root is quoted, e.g. -cp
		// "/app/service.jar".
		return StringUtils.hasLength(appPath) ? "-cp \"" + appPath + "\"" : "";
	}

	@Override
	public void findPayloadPort(Map<EnvVarName, EnvVarValue> envVars) {
		// A configured main class wins. The manifest is read only when none is set, and a missing
		// Main-Class stops generation with the payload path in the message.
		if (!StringUtils.hasLength(config.getJvmConfig().getMainClass())) {
			String mainClass = getMainClass();
			if (mainClass == null) {
				throw new FentatraException("No main class specified for Jar Payload: " + config.payload.getFile().getAbsolutePath()
						+ " => set jvm.main.class or make sure the Jar contains a manifest with a valid Main-Class attribute");
			}
			envVars.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(mainClass));
		}
	}

	public String getMainClass() {
		// Delegates to the payload so that both directory and zip-bytes payloads supply their
		// manifest the same way.
		byte[] mf = payload.getManifest();
		return ManifestUtils.readMainClass(mf);
	}

	@Override
	protected final void writeCustomJre() throws IOException {
		payload.copyJre(writer, "jre");
	}

	@Override
	protected final void copyNative() throws IOException {
		payload.copyNative(writer, "native");
	}
}
