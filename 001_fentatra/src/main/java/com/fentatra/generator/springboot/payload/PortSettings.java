/*
 * Derives port, context-path, health-check and SSL settings from a flat Properties view of a
 * Spring Boot configuration, all in the constructor, so every field is fixed once it returns. Each
 * read goes through readProperty, which reduces a ${name:default} placeholder to its default.
 * Paths are joined from pieces that normalizePath strips of their leading slash and ends with a
 * trailing one. The SSL decision comes first because it picks the primary port name and protocol.
 * The management settings then decide whether a separate admin port is registered and which port
 * and path the health check uses.
 */
package com.fentatra.generator.springboot.payload;

import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings extracted from a Spring Boot properties file.
 */
public class PortSettings {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortSettings.class);

    /**
     * Matches a whole value of the form ${name:default}. The first .+ is greedy, so the capture
     * group holds the text after the last colon, e.g. 9000 for ${server.port:9000} and c for
     * ${a:b:c}. A placeholder without a colon, such as ${PORT}, does not match and is kept
     * verbatim.
     */
    private static final String PLACEHOLDER_PATTERN = Pattern.quote("${") + ".+" + Pattern.quote(":") + "(.+)" + Pattern.quote("}");

    /**
     * Filled by registerPort with the primary port and, when a management port is set, the admin
     * port; an entry whose number failed to parse is missing.
     */
    final Map<PortName, Port> ports = new HashMap<>();

    final PortName primaryPort;

    /**
     * Starts and ends with a slash, e.g. /api/v1/ for context path /api and servlet path /v1, or
     * just / when both are unset.
     */
    final String contextPath;

    /**
     * Equals contextPath when the actuator health endpoint is not reachable.
     */
    final String healthPath;

    /**
     * The admin port name only when a management port is set and the health endpoint is reachable;
     * otherwise primaryPort.
     */
    final PortName healthPort;

    final boolean sslEnabled;

    final String keyStore;

    final String keyStorePassword;

    PortSettings(Properties props, boolean actuatorPresent) {
        // Has SSL been enabled?
        String sslEnabled = readProperty(props, "server.ssl.enabled", null);
        keyStore = readProperty(props, "server.ssl.key-store", null);
        keyStorePassword = readProperty(props, "server.ssl.key-store-password", null);
        // An absent or empty server.ssl.enabled is inferred from the key store: a non-empty
        // server.ssl.key-store turns SSL on, no key store leaves it off.
        if (!StringUtils.hasLength(sslEnabled)) {
            sslEnabled = Boolean.toString(StringUtils.hasLength(keyStore));
        }
        this.sslEnabled = Boolean.parseBoolean(sslEnabled);

        // Which protocol does the primary port have?
        primaryPort = this.sslEnabled ? PortName.HTTPS : PortName.HTTP;
        Protocol primaryProtocol = this.sslEnabled ? Protocol.HTTPS : Protocol.HTTP;
        // A non-numeric value is only logged by registerPort, so primaryPort is still named but
        // has no entry in ports.
        registerPort(primaryPort, readProperty(props, "server.port", "8080"), primaryProtocol);

        // Context path
        String contextPath = normalizePath(readProperty(props, "server.context-path", "/"));
        String servletPath = normalizePath(readProperty(props, "server.servlet-path", "/"));
        // Each normalized piece is empty or ends in a slash, so the join never doubles a slash.
        this.contextPath = '/' + contextPath + servletPath;

        // Administrative port (-1 means disabled, missing means fall back to application port)
        String managementPort = readProperty(props, "management.port", null);
        boolean managementDisabled = "-1".equals(managementPort);
        boolean managementEnabled = StringUtils.hasLength(managementPort) && !managementDisabled;
        boolean securityEnabled = readBoolean(props, "management.security.enabled", false);
        boolean healthEnabled = readBoolean(props, "endpoints.health.enabled", true);
        boolean healthSensitive = readBoolean(props, "endpoints.health.sensitive", false);
        // The health endpoint counts as reachable only with the actuator present, management not
        // disabled by -1, the endpoint enabled, and not both sensitive and secured;
        // endpoints.health.sensitive=true with management.security.enabled=true rules it out.
        boolean restHealth = actuatorPresent && !managementDisabled && healthEnabled && (!healthSensitive || !securityEnabled);
        if (managementEnabled) {
            String adminSslEnabled = readProperty(props, "management.ssl.enabled", null);
            // Admin SSL falls back in steps: explicit management.ssl.enabled, then a
            // management.ssl.key-store key (present but empty means off), and with neither the
            // server SSL setting is inherited.
            if (!StringUtils.hasLength(adminSslEnabled)) {
                String adminKeyStore = readProperty(props, "management.ssl.key-store", null);
                adminSslEnabled = adminKeyStore == null ? null : Boolean.toString(StringUtils.hasLength(adminKeyStore));
            }
            boolean adminSsl = adminSslEnabled == null ? this.sslEnabled : Boolean.parseBoolean(adminSslEnabled);
            PortName healthName = adminSsl ? PortName.ADMIN_HTTPS : PortName.ADMIN_HTTP;
            Protocol healthProtocol = adminSsl ? Protocol.HTTPS : Protocol.HTTP;
            registerPort(healthName, managementPort, healthProtocol);
            // A management port without a reachable health endpoint is still registered, but the
            // check stays on the primary port.
            healthPort = restHealth ? healthName : this.primaryPort;
        } else {
            healthPort = this.primaryPort;
        }

        // Health check path
        if (restHealth) {
            // On a separate management port the endpoints sit at its root, so the context and
            // servlet paths prefix the health path only when management shares the application
            // port.
            String prefix = normalizePath(managementEnabled ? "" : contextPath + servletPath);
            String mgtPath = normalizePath(readProperty(props, "management.context-path", "/"));
            String healthId = normalizePath(readProperty(props, "endpoints.health.id", "health"));
            // Drops the trailing slash normalizePath added: with defaults and context path /api
            // this gives /api/health, and with a management port /health.
            healthId = healthId.endsWith("/") ? healthId.substring(0, healthId.length() - 1) : healthId;
            healthPath = '/' + prefix + mgtPath + healthId;
        } else {
            healthPath = this.contextPath;
        }

        // Database
        String jdbcUrl = readProperty(props, "spring.datasource.url", null);
    }

    private boolean readBoolean(Properties props, String key, boolean defaultValue) {
        // Any value other than true, ignoring case, reads as false, including a placeholder
        // default such as off.
        return Boolean.parseBoolean(readProperty(props, key, Boolean.toString(defaultValue)));
    }

    private static String readProperty(Properties props, String key, String defaultValue) {
        String value = props.getProperty(key, defaultValue);
        if (value != null && value.matches(PLACEHOLDER_PATTERN)) {
            value = StringUtils.firstMatchingGroup(value, PLACEHOLDER_PATTERN);
        }
        return value;
    }

    private void registerPort(PortName portName, String port, Protocol protocol) {
        try {
            // Parsing first rejects non-numeric text such as a placeholder with no default; the
            // failure is only logged, so construction continues without that port.
            ports.put(portName, Port.of(Integer.parseInt(port) + "/" + protocol));
        } catch (Exception e) {
            LOGGER.warn("Invalid port definition in application-fentatra.properties (" + portName + " -> " + port + "): " + e.getMessage());
        }
    }

    private static String normalizePath(String path) {
        // Strips one leading slash and ensures a trailing one, mapping a bare or empty path to the
        // empty string: /app and app/ both give app/, while / and the empty string give empty. A
        // null path throws.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (!path.endsWith("/")) {
            path += "/";
        }

        if ("/".equals(path)) {
            return "";
        }

        return path;
    }
}
