/*
 * Builds a Tomcat-based JVM image. It adds the Tomcat component and unpacks selected parts of its
 * distribution, then writes the keystore, server.xml, web.xml and the webapp into the archive.
 * checkConfig first fills in a default port, and writeCustomFiles derives the connectors and
 * HTTP-to-HTTPS enforcement from whichever ports remain. getDistributionPrefix, getIncludeRegex,
 * isVersion7, getServerXmlTemplate and createComponent are overridable hooks, which TomeeGenerator
 * replaces to reuse this flow. The main class defaults to Tomcat's Bootstrap, on a classpath of
 * /tomcat/bin.
 */
package com.fentatra.generator.tomcat;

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
import com.fentatra.generator.jvm.JvmGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatGenerator<P extends TomcatPayload> extends JvmGenerator<P> {
	private static final Logger logger = LoggerFactory.getLogger(TomcatGenerator.class);

	/**
	 * Field initializers run after the super constructor returns, so an overriding createComponent
	 * can already read payload.
	 */
	protected final Component component = createComponent();

	public TomcatGenerator(GeneratorContext context, ComponentFactory componentFactory, PropertiesConfig config, Collection<Component> components) {
		super(context, componentFactory, config, components);

		this.components.add(component);
	}

	public Component createComponent() {
		return createComponent(ComponentId.TOMCAT);
	}

	/**
	 * With neither port configured, it uses HTTPS under ACM TLS and HTTP otherwise, then still
	 * runs the JVM base checks.
	 */
	@Override
	protected final void checkConfig() {
		if (config.ports.get(PortName.HTTP) == null && config.ports.get(PortName.HTTPS) == null) {
			PortName autoPort = (config.tlsType == TlsType.ACM ? PortName.HTTPS : PortName.HTTP);
			Port autoPortValue = (config.tlsType == TlsType.ACM ? Port.HTTPS : Port.HTTP);

			if (!initialized) {
				logger.debug("Auto-configured " + autoPort + " port to " + autoPortValue);
			}
			config.ports.put(autoPort, autoPortValue);
		}

		super.checkConfig();
	}

	@Override
	public void writeCustomFiles() throws IOException {
		// Unpacks into tomcat/ only the entries matching getIncludeRegex, below the distribution
		// directory prefix plus version, e.g. apache-tomcat-9.0.85.
		archive.addArchive(IOUtils.copyToByteArray(component.source), "tomcat/", getDistributionPrefix() + component.version, getIncludeRegex(), false, null);

		archive.addDirectory("tomcat/temp", "/tmp");

		// SSL support

		byte[] keyStore = payload.getKeyStore();
		String keystorePass = null;

		// A user-supplied keystore takes precedence over the ACM self-signed one; it is expected
		// to use the password named in the error message below.
		if (keyStore != null) {
			logger.debug("Detected user-supplied KeyStore");
			keystorePass = "changeit";
		}
		else {
			if (config.tlsType == TlsType.ACM) {
				logger.debug("Using automatically created KeyStore");

				keyStore = IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks");
				keystorePass = "fentatra-selfsigned";
			}
		}

		Port httpsPort = config.getPorts().get(PortName.HTTPS);
		// Fails before anything else is written when HTTPS is configured but no keystore was
		// found.
		if (httpsPort != null && keyStore == null) {
			throw new FentatraException(
				"HTTPS port specified (" + httpsPort.getNumber() + "), but KeyStore is missing. " +
				"Place the KeyStore with a single certificate under WEB-INF/keystore.jks (password: changeit) " +
				"and Fentatra will automatically configure Tomcat to use it."
			);
		}

		if (keyStore != null) {
			archive.addFile("tomcat/conf/keystore.jks", false, keyStore);
		}

		// Add the application

		payload.copyTo(archive, "tomcat/webapps/ROOT");

		// Generate server.xml

		Port httpPort = config.getPorts().get(PortName.HTTP);

		// Both ports can still be absent here, so at least one is required before server.xml is
		// built.
		if (httpPort == null && httpsPort == null) {
			throw new FentatraException("Both the http and the https ports are disabled. You must specify at least one for Tomcat to work.");
		}

		byte[] serverXml;

		// A user-supplied server.xml is written as is; connectors are generated only otherwise.
		// Both ports give an HTTPS connector plus a redirecting HTTP one, and a single port gives
		// a single connector.
		if ((serverXml = payload.getServerXml()) == null) {
			logger.debug("Using automatically created server.xml");

			boolean httpEnabled = (httpPort != null);
			boolean httpsEnabled = (httpsPort != null);

			String connectors = "";

			// The ${FENTATRA_PORTS_*} placeholders are written literally, not resolved here. With
			// both ports enabled, the HTTP connector redirects to the HTTPS redirect port.
			if (httpsEnabled) {
				// keystorePass is non-null here, because the earlier check throws when HTTPS is
				// set without a keystore.
				connectors += String.format("<Connector port=\"${FENTATRA_PORTS_HTTPS}\" scheme=\"https\" secure=\"true\" SSLEnabled=\"true\" sslProtocol=\"TLS\" keystoreFile=\"/tomcat/conf/keystore.jks\" keystorePass=\"%s\"/>", keystorePass);

				if (httpEnabled) {
					connectors += "<Connector port=\"${FENTATRA_PORTS_HTTP}\" redirectPort=\"${FENTATRA_PORTS_HTTPS__REDIRECT}\" connectionTimeout=\"20000\"/>";
				}
			}
			else {
				connectors += "<Connector port=\"${FENTATRA_PORTS_HTTP}\" connectionTimeout=\"20000\"/>";
			}

			serverXml = Template.process(getServerXmlTemplate(), connectors).getBytes(StandardCharsets.UTF_8);
		}
		else {
			logger.debug("Detected user-supplied server.xml");
		}
		archive.addFile("tomcat/conf/server.xml", false, serverXml);

		// Generate web.xml

		String schemaDeclaration = isVersion7() ? ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\"\n" +
			"         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
			"         xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee\n" +
			"                      http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd\"\n" +
			"         version=\"3.0\">") : ( "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\"\n" +
			"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
			"  xsi:schemaLocation=\"http://xmlns.jcp.org/xml/ns/javaee\n" +
			"                      http://xmlns.jcp.org/xml/ns/javaee/web-app_3_1.xsd\"\n" +
			"  version=\"3.1\">");

		String securityConstraint = "";
		if (httpsPort != null && httpPort != null) {
			securityConstraint = "<security-constraint>\n" +
				"  <web-resource-collection>\n" +
				"    <web-resource-name>Protected Context</web-resource-name>\n" +
				"    <url-pattern>/*</url-pattern>\n" +
				"  </web-resource-collection>\n" +
				"  <user-data-constraint>\n" +
				"    <transport-guarantee>CONFIDENTIAL</transport-guarantee>\n" +
				"  </user-data-constraint>\n" +
				"</security-constraint>";
		}

		String webXml = Template.process("generator/tomcat/web.xml", schemaDeclaration, securityConstraint);

		archive.addFile("tomcat/conf/web.xml", false, webXml);
	}

	public String getDistributionPrefix() {
		return "apache-tomcat-";
	}

	/**
	 * LICENSE and NOTICE are unanchored, so they match those names anywhere in an entry path.
	 */
	public String getIncludeRegex() {
		return
			"^bin/.+\\.jar$" +
			"|^conf/catalina\\..+$" +
			"|^conf/logging\\.properties$" +
			"|^lib/.+\\.jar$" +
			"|LICENSE" +
			"|NOTICE";
	}

	/**
	 * A plain prefix test on the version string: "7.0.109" is true, "9.0.85" is false.
	 */
	public boolean isVersion7() {
		return component.version.getVersion().startsWith("7");
	}

	public String getServerXmlTemplate() {
		return "generator/tomcat/server.xml";
	}

	@Override
	protected final void writeCustomJre() throws IOException {
		archive.addDirectory("jre", "/tomcat/webapps/ROOT/WEB-INF/jre");
	}

	@Override
	protected final void writeExtraScripts() throws IOException {
		archive.addDirectory("native", "/tomcat/webapps/ROOT/WEB-INF/native");
	}

	@Override
	protected final String getDataDirectory() {
		return "/tomcat";
	}

	@Override
	public String getMainClassSpec() {
		return "-cp \"/tomcat/bin/*\"";
	}

	/**
	 * An existing main class in the environment is kept; Bootstrap is only the default.
	 */
	@Override
	protected final void findPayloadPort(Map<EnvVarName, EnvVarValue> environment) {
		if (environment.get(EnvVarName.FENTATRA_JVM_MAIN_CLASS) == null) {
			environment.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("org.apache.catalina.startup.Bootstrap"));
		}
	}
}
