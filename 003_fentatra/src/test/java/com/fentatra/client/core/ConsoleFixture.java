/*
 * Each fixture owns one running console stub and one fresh temporary base directory. config()
 * merges them with the fixed credentials into the key map that client() and commandConfig() take.
 * logs() captures what the logs job writes. close() stops the stub, so tests use the fixture in
 * try-with-resources or an after-each hook.
 */
package com.fentatra.client.core;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fentatra.client.core.privateuse.util.LogsUtils;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.stubs.console.ConsoleStub;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the console stand-in on a free port and builds clients against it the way the Maven
 * plugin does: FentatraConnectConfig from the config map, then the Fentatra constructor, then
 * createConfig() configured from the same map.
 */
public class ConsoleFixture implements AutoCloseable {
    /**
     * The stub is started with these credentials and config() passes the same values, so client
     * and stub agree on them.
     */
    public static final String USER = "0123456789abcdef0123456789abcdef";
    public static final String SECRET = "A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1A1";

    public final HttpServer server;
    public final File basedir;

    public ConsoleFixture() throws Exception {
        this(null);
    }

    public ConsoleFixture(String latestVersion) throws Exception {
        // Port 0 lets the system choose a free port. The real port is read back from the server
        // address wherever a URL is needed. A null latestVersion comes from the no-argument
        // constructor.
        server = ConsoleStub.start(0, USER, SECRET, latestVersion);
        basedir = Files.createTempDirectory("fentatra-test").toFile();
    }

    /** The config map a user passes, with the console, credentials and base directory set. */
    public Map<String, String> config(String... keyValues) {
        Map<String, String> config = new HashMap<String, String>();
        config.put("console", "http://localhost:" + server.getAddress().getPort());
        config.put("user", USER);
        config.put("secret", SECRET);
        config.put("basedir", basedir.getAbsolutePath());
        // Arguments are taken as key, value pairs and must come in an even count. They are applied
        // after the defaults, so passing basedir, for example, overrides the temporary directory.
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put(keyValues[i], keyValues[i + 1]);
        }
        return config;
    }

    public static Fentatra client(Map<String, String> config, boolean offline) {
        FentatraConnectConfig connectConfig = new FentatraConnectConfig();
        connectConfig.configure(config);
        return new Fentatra(connectConfig, "Test", true, offline);
    }

    public static FentatraConfig commandConfig(Fentatra fentatra, Map<String, String> config) {
        // The command config comes from the client built over the same map, so connection and
        // command settings match.
        FentatraConfig fentatraConfig = fentatra.createConfig();
        fentatraConfig.configure(config);
        return fentatraConfig;
    }

    /** The lines the logs job shows. */
    public static String logs(Fentatra fentatra, FentatraConfig config) {
        Logger logger = (Logger) LoggerFactory.getLogger(LogsUtils.FENTATRA_LOGS_LOGGER_NAME);
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        logger.addAppender(appender);
        try {
            fentatra.logs(config);
        } finally {
            // Detaching in finally keeps the capture appender off the shared logger even when the
            // logs job throws, so later tests are not affected.
            logger.detachAppender(appender);
        }
        StringBuilder lines = new StringBuilder();
        for (ILoggingEvent event : appender.list) {
            // The formatted message has its arguments filled in, which is the text the job shows.
            lines.append(event.getFormattedMessage()).append('\n');
        }
        return lines.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
