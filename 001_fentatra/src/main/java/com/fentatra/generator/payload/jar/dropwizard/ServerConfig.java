/*
 * Reads a Dropwizard YAML config and reduces its server section to the ports to expose, the
 * application base path and the admin healthcheck path. The constructor fills defaults per server
 * type, normalises rootPath and passes each connector map to putPort, which adds valid connectors
 * and logs and skips invalid ones.
 */
package com.fentatra.generator.payload.jar.dropwizard;

import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.c.a.c_2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig {

	private static final Logger log = LoggerFactory.getLogger(ServerConfig.class);

	final Map<PortName, Port> ports = new HashMap<>();
	final String basePath;
	final String healthcheckPath;

	@SuppressWarnings("unchecked")
	public ServerConfig(String config) {
		c_2 yaml = new c_2();
		// A document whose top level is not a map fails this cast; a missing server key takes the
		// all-defaults branch below.
		Map server = (Map) ((Map) yaml.a(new org.c.a.i.b(config), Object.class)).get("server");

		String applicationContextPath;
		String adminContextPath = "";
		String rootPath;
		if (server != null) {
			applicationContextPath = (String) server.get("applicationContextPath");
			adminContextPath = (String) server.get("adminContextPath");
			// The simple type has one connector and defaults to /application and /admin; other
			// types read separate application and admin connector lists and default to empty
			// context paths.
			if ("simple".equals(server.get("type"))) {
				if (applicationContextPath == null) {
					applicationContextPath = "/application";
				}
				if (adminContextPath == null) {
					adminContextPath = "/admin";
				}
				Map connector = (Map) server.get("connector");
				if (connector != null) {
					putPort(ports, connector, "");
				}
				else {
					ports.put(PortName.HTTP, Port.of("8080/http"));
				}
			}
			else {
				if (applicationContextPath == null) {
					applicationContextPath = "";
				}
				if (adminContextPath == null) {
					adminContextPath = "";
				}
				List connectors = (List) server.get("applicationConnectors");
				if (connectors != null) {
					for (Object p : connectors) {
						putPort(ports, (Map) p, "");
					}
				}
				else {
					ports.put(PortName.HTTP, Port.of("8080/http"));
				}
				connectors = (List) server.get("adminConnectors");
				if (connectors != null) {
					for (Object p : connectors) {
						putPort(ports, (Map) p, "admin-");
					}
				}
				else {
					ports.put(PortName.ADMIN_HTTP, Port.of("8081/http"));
				}
			}
			rootPath = (String) server.get("rootPath");
			if (rootPath == null) {
				rootPath = "/";
			}
			// rootPath always ends up wrapped in slashes, e.g. api becomes /api/.
			if (!rootPath.startsWith("/")) {
				rootPath = "/" + rootPath;
			}
			if (!rootPath.endsWith("/")) {
				rootPath = rootPath + "/";
			}
		}
		else {
			applicationContextPath = "";
			rootPath = "/";
			ports.put(PortName.HTTP, Port.of("8080/http"));
			ports.put(PortName.ADMIN_HTTP, Port.of("8081/http"));
		}

		// A lone slash is cleared to avoid a double slash: context / with root /api/ gives base
		// /api/, and admin / gives /healthcheck.
		if ("/".equals(applicationContextPath)) {
			applicationContextPath = "";
		}
		if ("/".equals(adminContextPath)) {
			adminContextPath = "";
		}
		basePath = applicationContextPath + rootPath;
		healthcheckPath = adminContextPath + "/healthcheck";
	}

	private static void putPort(Map<PortName, Port> ports, Map<String, Object> p, String portNamePrefix) {
		String protocol = (String) p.get("type");
		Object objPort = p.get("port");
		// A connector without a type is ignored entirely; one with a type but no port gets 8080,
		// and a non-integer port is skipped.
		if (protocol != null) {
			if (objPort == null) {
				objPort = 8080;
			}
			else if (!(objPort instanceof Integer)) {
				log.warn("Skipping invalid port definition in fentatra.yml (" + protocol + " -> " + objPort + "): port should be a number between 1 and 65535");
				return;
			}
			try {
				// The name is prefix plus type, so admin- with http on port 8081 gives admin-http
				// at 8081/http; a later connector with the same name replaces an earlier one.
				ports.put(PortName.of(portNamePrefix + protocol), Port.of(objPort + "/" + protocol));
			}
			catch (Exception e) {
				log.warn("Skipping invalid port definition in fentatra.yml (" + protocol + " -> " + objPort + "): " + e.getMessage());
			}
		}
	}
}
