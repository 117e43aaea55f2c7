/*
 * Reads a Spring Boot application's properties and derives the container's ports, its payload
 * path, its health-check port and path, its SSL key store settings and its datasource URL. All the
 * work happens in the constructor, which fills final fields that the getters only return. Every
 * lookup goes through getPropertyValue, which turns a whole-value "${name:default}" placeholder
 * into its default text. normalizePath reduces each path piece to "segment/" or to an empty
 * string, so pieces can be joined after a leading "/". addPort collects ports in a map keyed by
 * PortName and logs and skips any port number that does not parse.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar.springboot;

import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.Path;
import com.fentatra.base.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringBootConfig {
	private static final Logger LOGGER = LoggerFactory.getLogger(SpringBootConfig.class);

	// find "${some.fentatra.property:somevalue}" -> "somevalue"
	private static final String REGEX_DEFAULT_VALUE = Pattern.quote("${") + ".+?" + Pattern.quote(":") + "(.+)" + Pattern.quote("}");

	/**
	 * Holds the payload port and, when a management port is configured, a second entry under an
	 * ADMIN_ name, so the two never overwrite each other; a port whose number fails to parse is
	 * absent.
	 */
	private final Map<PortName, Port> ports = new HashMap<PortName, Port>();
	private final PortName payloadPort;
	private final Path payloadPath;
	private final Path healthcheckPath;
	private final PortName healthcheckPort;
	private final String dataSourceUrl;
	private final boolean sslEnabled;
	private final String sslKeyStore;
	private final String sslKeyStorePassword;

	/**
	 * Get the application configuration from the Fentatra property file of a Spring Boot application.
	 */
	SpringBootConfig(Properties cfg, boolean actuator, boolean springBoot1) {
		/*
		 * Configure ports & protocols
		 */
		String sslEnabledProp = getPropertyValue(cfg, "server.ssl.enabled");
		sslKeyStore = getPropertyValue(cfg, "server.ssl.key-store");
		sslKeyStorePassword = getPropertyValue(cfg, "server.ssl.key-store-password");
		// An absent or empty server.ssl.enabled is derived from the key store, so a configured key
		// store alone yields "true".
		if (!StringUtils.hasLength(sslEnabledProp)) {
			// SSL is considered enabled when a key store is configured
			sslEnabledProp = "" + StringUtils.hasLength(sslKeyStore);
		}
		// parseBoolean gives true only for "true" in any letter case; any other text, such as
		// "yes", counts as false.
		sslEnabled = Boolean.parseBoolean(sslEnabledProp);

		payloadPort = sslEnabled ? PortName.HTTPS : PortName.HTTP;
		Protocol payloadPortProtocol = sslEnabled ? Protocol.HTTPS : Protocol.HTTP;
		// Defaults to 8080 when server.port is unset; SSL only changes the port's name and
		// protocol, not its number.
		addPort(payloadPort, getPropertyValue(cfg, "server.port", "8080"), payloadPortProtocol);

		/*
		 * Configure path
		 */
		String serverContextPath = normalizePath(getPropertyValue(cfg, springBoot1 ? "server.context-path" : "server.servlet.context-path", "/"));
		String serverServletPath = normalizePath(getPropertyValue(cfg, springBoot1 ? "server.servlet-path" : "server.servlet.path", "/"));
		// Example: context path "/app" and servlet path "/" normalize to "app/" and "", giving
		// "/app/"; with both unset the result is "/".
		payloadPath = Path.of("/" + serverContextPath + serverServletPath);

		// MANAGEMENT

		String managementPort = getPropertyValue(cfg, springBoot1 ? "management.port" : "management.server.port");
		// if management.port is undefined, it is taken the value from server.port.
		// so if management.port is set to -1, then the management endpoint would be disabled
		boolean managementDisabled = "-1".equals(managementPort);
		// A management port counts only when it is set and is not "-1"; an unset management port
		// leaves management on the server port.
		boolean managementPortEnabled = StringUtils.hasLength(managementPort) && !managementDisabled;

		boolean managementSecurityEnabled = getPropertyValue(cfg, "management.security.enabled", false);
		boolean healthEndpointEnabled = getPropertyValue(cfg, springBoot1 ? "endpoints.health.enabled" : "management.endpoint.health.enabled", true); // true by default
		boolean healthEndpointSensitive = getPropertyValue(cfg, springBoot1 ? "endpoints.health.sensitive" : "management.endpoint.health.sensitive", false); // false by default
		// The health endpoint is usable only when actuator is present, management is not disabled,
		// the endpoint is enabled, and it is either not sensitive or management security is off.
		boolean usableHealthEndpoint = actuator && !managementDisabled && healthEndpointEnabled && (!healthEndpointSensitive || !managementSecurityEnabled);

		if (managementPortEnabled) {
			String managementSslEnabledProp = getPropertyValue(cfg, springBoot1 ? "management.ssl.enabled" : "management.server.ssl.enabled");
			if (!StringUtils.hasLength(managementSslEnabledProp)) {
				String managementSslKeyStoreProp = getPropertyValue(cfg, springBoot1 ? "management.ssl.key-store" : "management.server.ssl.key-store");
				// Stays null only when neither the ssl.enabled nor the key-store property exists,
				// so that the next step inherits the server's SSL setting; an empty key-store
				// value yields "false".
				managementSslEnabledProp = managementSslKeyStoreProp == null ? /* fall back to default */null : "" + StringUtils.hasLength(managementSslKeyStoreProp);
			}

			boolean managementSslEnabled = (managementSslEnabledProp == null) ? sslEnabled : Boolean.parseBoolean(managementSslEnabledProp);
			PortName managementPortName = managementSslEnabled ? PortName.ADMIN_HTTPS : PortName.ADMIN_HTTP;
			Protocol managementPortProtocol = managementSslEnabled ? Protocol.HTTPS : Protocol.HTTP;
			addPort(managementPortName, managementPort, managementPortProtocol);

			// The health check moves to the management port only when the endpoint is usable;
			// otherwise it probes the payload port.
			if (usableHealthEndpoint) {
				healthcheckPort = managementPortName;
			} else {
				healthcheckPort = payloadPort;
			}
		} else {
			healthcheckPort = payloadPort;
		}

		if (usableHealthEndpoint) {
			// Spring Boot 1 has no web base path; the Spring Boot 2 default "/actuator" normalizes
			// to "actuator/".
			String endpointsWebBasePath = springBoot1 ? "" : normalizePath(getPropertyValue(cfg, "management.endpoints.web.base-path", "/actuator"));
			// On a separate management port the server context and servlet paths do not apply; the
			// base path then follows the management context path. Spring Boot 2 defaults give
			// "actuator/", so the path becomes "/actuator/health" either way.
			String baseManagementPath = normalizePath(managementPortEnabled ? "" : (serverContextPath + serverServletPath + endpointsWebBasePath));
			String managementContextPath = normalizePath(getPropertyValue(cfg, springBoot1 ? "management.context-path" : "management.server.servlet.context-path", "/"));
			String healthEndpoint = noTrailingSlash(normalizePath(getPropertyValue(cfg, springBoot1 ? "endpoints.health.id" : "management.endpoint.health.id", "health")));
			// Example: Spring Boot 2, no management port, context "/app": the base is
			// "app/actuator/", the management context is "", and the endpoint is "health", giving
			// "/app/actuator/health"; with a management port, "" + "" + "actuator/" + "health"
			// gives "/actuator/health".
			healthcheckPath = Path.of("/" + baseManagementPath + managementContextPath + (managementPortEnabled ? endpointsWebBasePath : "") + healthEndpoint);
		} else {
			// Without a usable health endpoint the check targets the application's own path.
			healthcheckPath = payloadPath;
		}

		// Null when spring.datasource.url is absent.
		dataSourceUrl = getPropertyValue(cfg, "spring.datasource.url");
	}

	/**
	 * An absent key falls back to the default rendered as "true" or "false", and a placeholder
	 * default such as "${x:true}" is resolved before parsing.
	 */
	private boolean getPropertyValue(Properties properties, String key, boolean defaultValue) {
		return Boolean.parseBoolean(getPropertyValue(properties, key, "" + defaultValue));
	}

	private String getPropertyValue(Properties properties, String key) {
		return getPropertyValue(properties, key, null);
	}

	/**
	 * "${name:default}" resolves to its default, everything after the first ':', so "${a:b:c}"
	 * yields "b:c". A placeholder without ':' is returned unchanged.
	 */
	private String getPropertyValue(Properties properties, String key, String defaultValue) {
		String value = properties.getProperty(key, defaultValue);
		// The pattern must match the whole value, so text around a placeholder, as in "x${a:b}",
		// leaves the value returned unchanged.
		if (value != null && value.matches(REGEX_DEFAULT_VALUE)) {
			return StringUtils.firstMatchingGroup(value, REGEX_DEFAULT_VALUE);
		}
		return value;
	}

	/**
	 * A null or non-numeric number throws inside the try, as can Port.of; the exception is caught
	 * and logged, that port is left out, and the rest of the configuration still proceeds.
	 */
	private void addPort(PortName portName, String portNumber, Protocol portProtocol) {
		try {
			this.ports.put(portName, Port.of(Integer.parseInt(portNumber) + "/" + portProtocol));
		} catch (Exception e) {
			LOGGER.warn("Invalid port definition in application-fentatra.properties (" + portName + " -> " + portNumber + "): " + e.getMessage());
		}
	}

	/**
	 * Strips one leading "/" and ensures one trailing "/": "/" becomes "", "/app" becomes "app/",
	 * and "" becomes "/" and then "". Every caller supplies a non-null value or default.
	 */
	private String normalizePath(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		if ("/".equals(path)) {
			path = "";
		}
		return path;
	}

	private String noTrailingSlash(String path) {
		if (path.endsWith("/")) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Returns the same map instance the constructor filled.
	 */
	public Map<PortName, Port> getPorts() {
		return ports;
	}

	public PortName getPayloadPort() {
		return payloadPort;
	}

	public Path getPayloadPath() {
		return payloadPath;
	}

	public PortName getHealthcheckPort() {
		return healthcheckPort;
	}

	public Path getHealthcheckPath() {
		return healthcheckPath;
	}

	public String getDataSourceUrl() {
		return dataSourceUrl;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public String getSslKeyStore() {
		return sslKeyStore;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}
}
