/*
 * Parses a Play application.conf HOCON text once, in the constructor, into three read-only
 * results: whether it held any entries, which ports to expose, and the context path. Placeholders
 * are resolved without system properties and may stay unresolved, and a key whose value is still
 * unresolved is treated as absent. When neither port key yields a valid port, one default port is
 * chosen from the TLS type.
 */
package com.fentatra.generator.builder.ramdisk.jvm.play;

import com.fentatra.base.enums.TlsType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.Path;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigResolveOptions;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayConfig.class);

    private static final String PLAY_SERVER_HTTP_PORT = "play.server.http.port";
    private static final String PLAY_SERVER_HTTPS_PORT = "play.server.https.port";

    private final boolean empty;
    private final Map<PortName, Port> ports;
    private final Path payloadPath;

    PlayConfig(TlsType tlsType, String hocon) {
        ports = new HashMap<>();
        Config conf;
        try {
            // Resolve without system properties, tolerating unresolved placeholders
            conf = ConfigFactory.parseString(hocon)
                    .resolve(ConfigResolveOptions.noSystem().setAllowUnresolved(true));
        } catch (ConfigException e) {
            // Parse or resolve errors are rethrown as a FentatraException carrying the library's
            // message.
            throw new FentatraException("Invalid Play configuration: " + e.getMessage());
        }

        // Checked after resolution; the empty string passed for a missing file has no entries, so
        // isEmpty returns true.
        empty = conf.entrySet().isEmpty();

        String context = hasPath(conf, "application.context") ? conf.getString("application.context") : "/";
        // play.http.context overrides application.context when both exist. A value without a
        // leading slash gets one, so "app" becomes "/app".
        context = hasPath(conf, "play.http.context") ? conf.getString("play.http.context") : context;
        payloadPath = Path.of(context.startsWith("/") ? context : "/" + context);

        if (hasPath(conf, PLAY_SERVER_HTTP_PORT)) {
            String val = conf.getString(PLAY_SERVER_HTTP_PORT);
            // A value of "disabled" adds no HTTP port. Any other non-numeric value makes getInt
            // throw, and that is logged and skipped.
            if (!"disabled".equals(val)) {
                try {
                    ports.put(PortName.HTTP, Port.of(conf.getInt(PLAY_SERVER_HTTP_PORT) + "/http"));
                } catch (Exception e) {
                    LOGGER.warn("Invalid port definition in application.conf (" + PLAY_SERVER_HTTP_PORT + "=" + val + "): " + e.getMessage());
                }
            }
        }
        if (hasPath(conf, PLAY_SERVER_HTTPS_PORT)) {
            try {
                ports.put(PortName.HTTPS, Port.of(conf.getInt(PLAY_SERVER_HTTPS_PORT) + "/https"));
            } catch (Exception e) {
                LOGGER.warn("Invalid port definition in application.conf (" + PLAY_SERVER_HTTPS_PORT + "=" + conf.getString(PLAY_SERVER_HTTPS_PORT) + "): " + e.getMessage());
            }
        }
        // Defaults apply only if neither key produced a port: ACM TLS gives 443/https, and any
        // other TLS type gives 9000/http.
        if (ports.isEmpty()) {
            if (tlsType == TlsType.ACM) {
                ports.put(PortName.HTTPS, Port.of("443/https"));
            } else {
                ports.put(PortName.HTTP, Port.of("9000/http"));
            }
        }
    }

    /**
     * Wraps Config.hasPath so that a key still holding an unresolved placeholder reads as absent,
     * with a warning, instead of failing.
     */
    private boolean hasPath(Config conf, String key) {
        try {
            return conf.hasPath(key);
        } catch (ConfigException.NotResolved e) {
            LOGGER.warn("Ignoring unresolved value for " + key + " in application.conf => replace placeholder with concrete value");
            return false;
        }
    }

    /**
     * There is no distinction between a non existent and empty configuration.
     *
     * @return if the config is free of any data
     */
    public boolean isEmpty() {
        return empty;
    }

    public Map<PortName, Port> getPorts() {
        return ports;
    }

    public Path getPayloadPath() {
        return payloadPath;
    }
}
