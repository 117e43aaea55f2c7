/*
 * Builds a Tomcat image layout on the RAM disk. The spec's ports are adjusted first; then
 * installPayloadWithDependencies unpacks the Tomcat distribution, installs a keystore, deploys the
 * payload as ROOT, and writes server.xml and web.xml in that order. The chosen keystore password
 * flows from the keystore step into the generated HTTPS connector. Subclasses can swap the Tomcat
 * component, archive prefix, include regex and server.xml template through the protected hooks.
 */
package com.fentatra.generator.builder.ramdisk.jvm.tomcat;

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
import com.fentatra.generator.builder.ramdisk.jvm.JvmRamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a RamDisk containing a Tomcat installation with the payload deployed as the ROOT webapp.
 * <p/>
 * The Tomcat part of the arrangement looks like this
 * <pre><code>
 * /
 * |-- tomcat                             Tomcat base dir
 * |    |-- conf
 * |    |-- temp --&gt; /tmp
 * |    |-- webapps
 * |        |-- ROOT                      Payload root, containing WEB-INF etc.
 * |-- jre --&gt; /tomcat/webapps/ROOT/WEB-INF/jre
 * |-- native --&gt; /tomcat/webapps/ROOT/WEB-INF/native
 * </code></pre>
 *
 * @param <P> The payload type
 */
public class TomcatRamDiskBuilder<P extends TomcatPayload> extends JvmRamDiskBuilder<P> {
	private static final Logger LOGGER = LoggerFactory.getLogger(TomcatRamDiskBuilder.class);

	private static final String WEBAPPS_DIR = "tomcat/webapps";

	/**
	 * Payload destination - Tomcat specific
	 */
	protected static final String DESTINATION = WEBAPPS_DIR + "/" + "ROOT";

	/**
	 * Locations inside the payload.
	 */
	static final String CUSTOM_JRE_LOCATION = "WEB-INF/jre";
	static final String NATIVE_LOCATION = "WEB-INF/native";

	/**
	 * Also quoted in the error message shown when HTTPS is set but no keystore exists.
	 */
	static final String KEYSTORE_LOCATION = "WEB-INF/keystore.jks";
	static final String SERVER_XML_LOCATION = "WEB-INF/server.xml";
	static final String SYSCTL_CONF_LOCATION = "WEB-INF/sysctl.conf";

	/**
	 * The opening tag is passed into the web.xml template. isTomcat7 picks this Servlet 3.0 header
	 * over the 3.1 one below.
	 */
	private static final String WEB_XML_TOMCAT_7 =
			"<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\"\n" +
					"         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
					"         xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee\n" +
					"                      http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd\"\n" +
					"         version=\"3.0\">";

	private static final String WEB_XML_TOMCAT_8 =
			"<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\"\n" +
					"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
					"  xsi:schemaLocation=\"http://xmlns.jcp.org/xml/ns/javaee\n" +
					"                      http://xmlns.jcp.org/xml/ns/javaee/web-app_3_1.xsd\"\n" +
					"  version=\"3.1\">";

	/**
	 * Forces CONFIDENTIAL transport for every URL. It is added only when both an HTTP and an HTTPS
	 * port are configured.
	 */
	private static final String WEB_XML_SSL_REDIRECT =
			"<security-constraint>\n" +
					"  <web-resource-collection>\n" +
					"    <web-resource-name>Protected Context</web-resource-name>\n" +
					"    <url-pattern>/*</url-pattern>\n" +
					"  </web-resource-collection>\n" +
					"  <user-data-constraint>\n" +
					"    <transport-guarantee>CONFIDENTIAL</transport-guarantee>\n" +
					"  </user-data-constraint>\n" +
					"</security-constraint>";

	private static final String HTTP_CONNECTOR = "<Connector port=\"${FENTATRA_PORTS_HTTP}\" connectionTimeout=\"20000\"/>";

	/**
	 * Used only together with the HTTPS connector, so plain HTTP requests to protected resources
	 * can be sent to the redirect port.
	 */
	private static final String HTTP_CONNECTOR_WITH_REDIRECT = "<Connector port=\"${FENTATRA_PORTS_HTTP}\" redirectPort=\"${FENTATRA_PORTS_HTTPS__REDIRECT}\" connectionTimeout=\"20000\"/>";

	/**
	 * The %s is filled with the keystore password by String.format. The keystoreFile path is where
	 * installPayloadWithDependencies writes the keystore.
	 */
	private static final String HTTPS_CONNECTOR = "<Connector port=\"${FENTATRA_PORTS_HTTPS}\" scheme=\"https\" secure=\"true\" SSLEnabled=\"true\" sslProtocol=\"TLS\" keystoreFile=\"/tomcat/conf/keystore.jks\" keystorePass=\"%s\"/>";

	/**
	 * Tomcat distribution files to install: jars under "bin" and "lib", "conf/catalina.*", "conf/logging.properties", LICENSE and NOTICE.
	 */
	protected static final String TOMCAT_INCLUDE_REGEX = "^bin/.+\\.jar$|^conf/catalina\\..+$|^conf/logging\\.properties$|^lib/.+\\.jar$|LICENSE|NOTICE";

	/**
	 * Resolved once in the constructor and added to components so it is handled along with the
	 * other components.
	 */
	protected final Component tomcatComponent;

	public TomcatRamDiskBuilder(CertificateManager certificateManager,
	                            Inventory inventory,
	                            ImageSpecImpl spec,
	                            Collection<Component> virtualDiskComponents) {

		super(certificateManager, inventory, spec, virtualDiskComponents);

		// getTomcatComponent is overridable and runs during construction, so an override must not
		// depend on fields of its own subclass, which are not yet set at that point.
		tomcatComponent = getTomcatComponent();
		components.add(tomcatComponent);
	}

	protected Component getTomcatComponent() {
		return getComponent(ComponentId.TOMCAT);
	}

	@Override
	protected void doAdjustSpecBasedOnConfig() {
		Map<PortName, Port> ports = spec.getPorts();
		// The spec is changed only when neither port is set. With ACM TLS it gets the HTTPS port,
		// and otherwise the HTTP port.
		if (ports.get(PortName.HTTP) == null && ports.get(PortName.HTTPS) == null) {
			final PortName portName = spec.getTlsType() == TlsType.ACM ? PortName.HTTPS : PortName.HTTP;
			final Port port = spec.getTlsType() == TlsType.ACM ? Port.HTTPS : Port.HTTP;
			// messagesDisplayed keeps this message from being logged again on repeated passes.
			if (!messagesDisplayed) {
				LOGGER.debug("Auto-configured " + portName + " port to " + port);
			}
			ports.put(portName, port);
		}

		// The superclass runs after the port is filled in, so it sees the auto-configured port.
		super.doAdjustSpecBasedOnConfig();
	}

	@Override
	protected void installPayloadWithDependencies() throws IOException {
		//First install the Tomcat dist itself
		ramDisk.installZipArchive(tomcatComponent.getBytes(), "tomcat/", getBaseArchiveDirPrefix() + tomcatComponent.getVersion(), getIncludeRegex(), false, null);
		// Tomcat's temp directory becomes a link to /tmp instead of a directory inside the image.
		ramDisk.createSymLink("tomcat/temp", "/tmp");

		//Install KeyStore for TLS
		byte[] keyStore = payload.getKeyStore();
		String keyStorePass = null;
		// A user keystore is expected to use "changeit". Otherwise ACM TLS falls back to the
		// bundled self-signed keystore with its own password. In all other cases no keystore is
		// installed and the password stays null.
		if (keyStore != null) {
			LOGGER.debug("Detected user-supplied KeyStore");
			keyStorePass = "changeit";
		} else if (spec.getTlsType() == TlsType.ACM) {
			LOGGER.debug("Using automatically created KeyStore");
			keyStore = IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks");
			keyStorePass = "fentatra-selfsigned";
		}

		final Port httpsPort = spec.getPorts().get(PortName.HTTPS);
		// Setting HTTPS with no keystore is rejected here, after the Tomcat dist is unpacked but
		// before the payload is installed.
		if (httpsPort != null && keyStore == null) {
			throw new FentatraException("HTTPS port specified (" + httpsPort.getNumber() + "), but KeyStore is" +
					" missing. Place the KeyStore with a single certificate under " + KEYSTORE_LOCATION +
					" (password: " + "changeit" + ") and Fentatra will automatically configure Tomcat to use it.");
		}

		if (keyStore != null) {
			ramDisk.createFile("tomcat/conf/keystore.jks", false, keyStore);
		}

		// The payload lands in tomcat/webapps/ROOT, the path every WEB-INF based link and agent
		// path in this package assumes.
		payload.installInto(ramDisk, DESTINATION);

		final Port httpPort = spec.getPorts().get(PortName.HTTP);

		// This check runs after the payload is installed, so a failure here leaves a partly filled
		// RAM disk.
		if (httpPort == null && httpsPort == null) {
			throw new FentatraException("Both the http and the https ports are disabled. You must specify at least one for Tomcat to work.");
		}

		//Install server.xml
		installServerXml(keyStorePass, httpPort, httpsPort);

		final String webXmlOpenTag = isTomcat7() ? WEB_XML_TOMCAT_7 : WEB_XML_TOMCAT_8;

		//Tweak web.xml to enable SSL redirection
		final String redirect = httpsPort != null && httpPort != null ? WEB_XML_SSL_REDIRECT : "";

		final String webXml = Template.process("generator/tomcat/web.xml", webXmlOpenTag, redirect);
		ramDisk.createFile("tomcat/conf/web.xml", false, webXml);
	}

	/**
	 * Joined with the component version to name the top-level folder of the Tomcat archive.
	 * Subclasses can change it.
	 */
	protected String getBaseArchiveDirPrefix() {
		return "apache-tomcat-";
	}

	protected String getIncludeRegex() {
		return TOMCAT_INCLUDE_REGEX;
	}

	/**
	 * A server.xml supplied with the payload is written as is, so keyStorePass and the ports are
	 * ignored in that case. Only the generated version builds connectors from them.
	 */
	private void installServerXml(String keyStorePass, Port httpPort, Port httpsPort) throws IOException {
		byte[] serverXml = payload.getServerXml();

		if (serverXml == null) {
			LOGGER.debug("Using automatically created server.xml");
			// The order of arguments is https, password, http, which is not the order of this
			// method's parameters.
			String connectors = createConnectorsXml(httpsPort != null, keyStorePass, httpPort != null);

			String serverXmlTemplate = getServerXmlTemplate();
			serverXml = Template.process(serverXmlTemplate, connectors)
					.getBytes(StandardCharsets.UTF_8);

		} else {
			LOGGER.debug("Detected user-supplied server.xml");
		}

		//Install server.xml
		ramDisk.createFile("tomcat/conf/server.xml", false, serverXml);
	}

	/**
	 * The check is on the first character of the version string. For example, "7.0.x" gets the 3.0
	 * header and "8.5.x" gets the 3.1 one.
	 */
	protected boolean isTomcat7() {
		return tomcatComponent.getVersion().getVersion().startsWith("7");
	}

	protected String getServerXmlTemplate() {
		return "generator/tomcat/server.xml";
	}

	@Override
	protected void installCustomJRE() throws IOException {
		// Links /jre to the JRE inside the deployed payload, /tomcat/webapps/ROOT/WEB-INF/jre.
		ramDisk.createSymLink("jre", "/" + DESTINATION + "/" + CUSTOM_JRE_LOCATION);
	}

	@Override
	protected void installNativeBinariesAndLibs() throws IOException {
		// Links /native to /tomcat/webapps/ROOT/WEB-INF/native in the same way.
		ramDisk.createSymLink("native", "/" + DESTINATION + "/" + NATIVE_LOCATION);
	}

	/**
	 * With https and http, this gives the HTTPS connector followed by an HTTP connector that
	 * redirects. With https only, it gives just the HTTPS connector. In every other case it gives
	 * the plain HTTP connector, and the caller has already rejected the case with neither port.
	 */
	private static String createConnectorsXml(boolean https, String keyStorePass, boolean http) {
		String connectors = "";
		if (https) {
			connectors += String.format(HTTPS_CONNECTOR, keyStorePass);
			if (http) {
				connectors += HTTP_CONNECTOR_WITH_REDIRECT;
			}
		} else {
			connectors += HTTP_CONNECTOR;
		}
		return connectors;
	}

	@Override
	protected String getStartDir() {
		// Relative paths such as the one from getSysCtlConf are resolved against this directory.
		return "/tomcat";
	}

	@Override
	protected String computeJvmExtraArgs() {
		// Puts every jar in /tomcat/bin on the classpath. The quotes keep the wildcard from being
		// expanded by a shell.
		return "-cp \"/tomcat/bin/*\"";
	}

	@Override
	protected void adjustEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
		//Use Tomcat's bootstrap class as JVM main class unless one is already set
		putIfAbsent(envVars, EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("org.apache.catalina.startup.Bootstrap"));
	}

}
