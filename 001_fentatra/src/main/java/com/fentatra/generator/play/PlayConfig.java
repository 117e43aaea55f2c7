/*
 * Turns the text of a Play application.conf into the two values the generator reads directly from
 * the package-private fields: a context path and a map of named ports. The context path comes from
 * play.http.context, else application.context, else "/". The ports come from play.server.http.port
 * and play.server.https.port; a bad value is logged and dropped. If no port is found, ACM TLS gets
 * HTTPS 443 and anything else gets Play's HTTP 9000.
 */
package com.fentatra.generator.play;

import com.a.a.a.v;
import com.a.a.a_2;
import com.a.a.l;
import com.a.a.o;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayConfig {
    private static final Logger logger = LoggerFactory.getLogger(PlayConfig.class);

    final Map<PortName, Port> ports = new HashMap<>();
    final String contextPath;

    public PlayConfig(TlsType tlsType, String playConfig) {
        a_2 appConfig;
        try {
            // Any com.a.a.b thrown while building appConfig is rethrown as FentatraException, so a
            // broken application.conf stops generation.
            a_2 parsedConfig = v.a(playConfig, new l(null, null, true, null, null)).e().a();
            o defaultResolveOptions = new o(true, false);
            o withoutSystemEnvironment = new o(false, defaultResolveOptions.b);
            appConfig = parsedConfig.a(new o(withoutSystemEnvironment.a, true));
        } catch (com.a.a.b e) {
            throw new FentatraException("Invalid Play configuration: " + e.getMessage());
        }

        String playContext = "/";
        if (hasConfigValue(appConfig, "application.context")) {
            playContext = appConfig.c("application.context");
        }
        // play.http.context is checked second, so when both keys are set it overrides
        // application.context.
        String httpContext = playContext;
        if (hasConfigValue(appConfig, "play.http.context")) {
            httpContext = appConfig.c("play.http.context");
        }
        // A leading slash is added when missing, so "shop" becomes "/shop" and "/shop" stays as it
        // is.
        contextPath = httpContext.startsWith("/") ? httpContext : "/" + httpContext;

        if (hasConfigValue(appConfig, "play.server.http.port")) {
            String value = appConfig.c("play.server.http.port");
            // The value "disabled" leaves out the HTTP port entirely rather than reaching the
            // catch below.
            if (!"disabled".equals(value)) {
                try {
                    // The value is joined with "/http", so 8080 gives Port.of("8080/http").
                    ports.put(PortName.HTTP, Port.of((appConfig.b("play.server.http.port")) + "/http"));
                } catch (Exception e) {
                    logger.warn("Invalid port definition in application.conf (play.server.http.port=" + value + "): " + e.getMessage());
                }
            }
        }
        if (hasConfigValue(appConfig, "play.server.https.port")) {
            try {
                ports.put(PortName.HTTPS, Port.of((appConfig.b("play.server.https.port")) + "/https"));
            } catch (Exception e) {
                logger.warn("Invalid port definition in application.conf (play.server.https.port=" + appConfig.c("play.server.https.port") + "): " + e.getMessage());
            }
        }
        // The fallback applies only when neither key produced a valid port.
        if (ports.isEmpty()) {
            if (tlsType == TlsType.ACM) {
                ports.put(PortName.HTTPS, Port.of("443/https"));
                // The return keeps ACM payloads HTTPS-only, so the 9000 HTTP default is not added
                // as well.
                return;
            }
            // Play's default HTTP port
            ports.put(PortName.HTTP, Port.of("9000/http"));
        }
    }

    /**
     * An exception of type com.a.a.b.d is logged as an unresolved placeholder, and the key is
     * treated as absent instead of failing the build.
     */
    private static boolean hasConfigValue(a_2 conf, String path) {
        try {
            return conf.a(path);
        } catch (com.a.a.b.d e) {
            logger.warn("Ignoring unresolved value for " + path + " in application.conf => replace placeholder with concrete value");
            return false;
        }
    }
}
