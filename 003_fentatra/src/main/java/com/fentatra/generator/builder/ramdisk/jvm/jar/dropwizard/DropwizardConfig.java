/*
 * Parses a Dropwizard-style YAML config once, in the constructor, and derives three things from
 * it: the ports the app listens on, the path its payload is served under and its health-check
 * path. The getters only hand back what the constructor computed. The server section decides the
 * layout. A "simple" server has one connector and defaults its contexts to /application and
 * /admin. Any other type has separate application and admin connector lists with empty contexts,
 * and a missing section gets ports 8080 and 8081. registerPort turns each connector map into a
 * port entry.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class DropwizardConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(DropwizardConfig.class);

    /**
     * Keyed by port name, so a later connector whose name equals an earlier one's replaces it.
     */
    private final Map<PortName, Port> ports = new HashMap<>();

    private final Path payloadPath;
    private final Path healthcheckPath;

    DropwizardConfig(String yaml) {
        // SafeConstructor limits parsing to plain maps, lists and scalars. An empty document loads
        // as null and is rejected below, while a YAML syntax error escapes as SnakeYAML's own
        // exception.
        Map<String, Object> yml = (Map<String, Object>) new Yaml(new SafeConstructor()).load(yaml);
        if (yml == null) {
            throw new FentatraException("Invalid Dropwizard config: " + yaml);
        }

        String applicationContextPath;
        String adminContextPath = "";
        String rootPath;
        Map<String, Object> server = (Map<String, Object>) yml.get("server");
        if (server != null) {
            applicationContextPath = (String) server.get("applicationContextPath");
            adminContextPath = (String) server.get("adminContextPath");

            // Example: server {type: simple} with no connector and no contexts gives port
            // 8080/http, payload path /application/ and healthcheck /admin/healthcheck.
            if ("simple".equals(server.get("type"))) {
                if (applicationContextPath == null) {
                    applicationContextPath = "/application";
                }

                if (adminContextPath == null) {
                    adminContextPath = "/admin";
                }

                Map<String, Object> connector = (Map<String, Object>) server.get("connector");
                if (connector != null) {
                    registerPort(ports, connector, "");
                } else {
                    ports.put(PortName.HTTP, Port.of("8080/http"));
                }
            } else {
                if (applicationContextPath == null) {
                    applicationContextPath = "";
                }

                if (adminContextPath == null) {
                    adminContextPath = "";
                }

                List<Map<String, Object>> applicationConnectors = (List<Map<String, Object>>) server.get("applicationConnectors");
                if (applicationConnectors != null) {
                    for (Map<String, Object> applicationConnector : applicationConnectors) {
                        registerPort(ports, applicationConnector, "");
                    }
                } else {
                    ports.put(PortName.HTTP, Port.of("8080/http"));
                }

                List<Map<String, Object>> adminConnectors = (List<Map<String, Object>>) server.get("adminConnectors");
                if (adminConnectors != null) {
                    for (Map<String, Object> adminConnector : adminConnectors) {
                        // Admin connectors get the admin- prefix, so an https admin connector is
                        // registered as admin-https and does not collide with an application https
                        // entry.
                        registerPort(ports, adminConnector, "admin-");
                    }
                } else {
                    ports.put(PortName.ADMIN_HTTP, Port.of("8081/http"));
                }
            }

            // rootPath is normalized to start and end with a slash, so that it can be appended
            // directly to the context path; for example, api becomes /api/.
            rootPath = (String) server.get("rootPath");
            if (rootPath == null) {
                rootPath = "/";
            }
            if (!rootPath.startsWith("/")) {
                rootPath = "/" + rootPath;
            }
            if (!rootPath.endsWith("/")) {
                rootPath = rootPath + "/";
            }
        } else {
            applicationContextPath = "";
            rootPath = "/";

            ports.put(PortName.HTTP, Port.of("8080/http"));
            ports.put(PortName.ADMIN_HTTP, Port.of("8081/http"));
        }

        // A context of / is emptied so that joining it with rootPath or /healthcheck yields /x/
        // rather than //x/.
        if ("/".equals(applicationContextPath)) {
            applicationContextPath = "";
        }
        if ("/".equals(adminContextPath)) {
            adminContextPath = "";
        }

        payloadPath = Path.of(applicationContextPath + rootPath);
        healthcheckPath = Path.of(adminContextPath + "/healthcheck");
    }

    private void registerPort(Map<PortName, Port> ports, Map<String, Object> applicationConnector, String prefix) {
        // A connector without a type is ignored without logging. A missing port defaults to 8080,
        // even for admin connectors, and a non-integer port is logged and skipped. Example: type
        // https, port 8443 and prefix admin- register admin-https as 8443/https.
        String type = (String) applicationConnector.get("type");
        Object port = applicationConnector.get("port");
        if (type != null) {
            if (port == null) {
                port = 8080;
            } else if (!(port instanceof Integer)) {
                LOGGER.warn("Skipping invalid port definition in fentatra.yml (" + type + " -> " + port + "): port should be a number between 1 and 65535");
                return;
            }

            // Any exception from building the name or port is logged and that connector dropped,
            // so one bad entry does not abort parsing of the rest.
            try {
                ports.put(PortName.of(prefix + type), Port.of(port + "/" + type));
            } catch (Exception e) {
                LOGGER.warn("Skipping invalid port definition in fentatra.yml (" + type + " -> " + port + "): " + e.getMessage());
            }
        }
    }

    public Map<PortName, Port> getPorts() {
        return ports;
    }

    public Path getHealthcheckPath() {
        return healthcheckPath;
    }

    public Path getPayloadPath() {
        return payloadPath;
    }
}
