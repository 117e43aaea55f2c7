/*
 * Builds a JVM image for a Play distribution zip on top of JvmGenerator. The constructor reads the
 * Play version from the name of the bundled play-exceptions jar. That version then picks the
 * database property names, the keystore property names, how http.port is set and the server main
 * class. checkConfig loads PlayConfig from the payload, passes its ports to addDefaultPorts and
 * fills an empty payload path and health-check path from its context path before calling the
 * superclass. getMainClassSpec later turns the resolved ports, keystore, classpath and database
 * settings into one argument string.
 */
package com.fentatra.generator.play;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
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

public class PlayGenerator<P extends Payload> extends JvmGenerator<P> {
    private static final Logger logger = LoggerFactory.getLogger(PlayGenerator.class);

    private final int playVersion;

    public PlayGenerator(GeneratorContext generatorContext, ComponentFactory componentFactory,
            PropertiesConfig config, Collection<Component> components) {
        super(generatorContext, componentFactory, config, components);

        // The version is coded as 21 to 24. For example
        // "myapp/lib/com.typesafe.play.play-exceptions-2.3.8.jar" contains "-2.3" and gives 23,
        // and any other version such as 2.5 falls to 24. Only the first matching entry counts
        // because of the break.
        int v = 21;
        for (String key : payload.getEntries().keySet()) {
            if (key.contains("/lib/com.typesafe.play.play-exceptions-")) {
                if (key.contains("-2.2")) {
                    v = 22;
                    logger.debug("Detected Play 2.2.x");
                } else if (key.contains("-2.3")) {
                    v = 23;
                    logger.debug("Detected Play 2.3.x");
                } else {
                    v = 24;
                    logger.debug("Detected Play 2.4.x or newer");
                }

                break;
            }
        }
        // Every branch that matches sets 22 or more, so this runs only when no play-exceptions jar
        // was found.
        if (v < 22) {
            v = 21;
            logger.debug("Detected Play 2.1.x");
        }
        this.playVersion = v;
    }

    @Override
    protected final void writeCustomFiles() throws IOException {
        // The whole zip goes under "app", which is why getDataDirectory and the classpath start
        // with "/app".
        payload.copyFilesExcludingJmxPassword(archive, "app");

        if (config.tlsType == TlsType.ACM) {
            // The keystore is written at the path that getMainClassSpec passes to
            // buildKeyStoreArgs for ACM.
            archive.addFile("app-config/fentatra-selfsigned.jks", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks"));
        }
    }

    @Override
    protected final String getDataDirectory() {
        // For myapp.zip the root path is "/myapp", so this returns "/app/myapp".
        return "/app" + payload.getRootPath();
    }

    @Override
    protected final void writeCustomJre() throws IOException {
        // The link points into the payload's conf/jre, the same directory PlayPayload checks for a
        // bundled java binary.
        archive.addLink("jre", getDataDirectory() + "/conf/jre");
    }

    @Override
    protected final void writeExtraScripts() throws IOException {
        archive.addLink("native", getDataDirectory() + "/conf/native");
    }

    @Override
    protected final String getMainClassSpec() {
        String sysPropOpts = "";
        // Each -D option is added only when the user's JVM args don't already name that key, so
        // user values always win. The $FENTATRA_DATABASE_* references are not resolved here.
        if (config.dbType != null && DbType.NONE != config.dbType) {
            String userJvmOpts = config.getJvmConfig().getArgs();
            if (!StringUtils.contains(userJvmOpts, "-Ddb.default.driver=")) {
                sysPropOpts += " \"-Ddb.default.driver=" + config.dbType.getJdbcDriverClass() + "\"";
            }
            if (!StringUtils.contains(userJvmOpts, "-Ddb.default.url=")) {
                sysPropOpts += " \"-Ddb.default.url=$FENTATRA_DATABASE_URL\"";
            }
            if (!StringUtils.contains(userJvmOpts, "-Ddb.default.password=")) {
                sysPropOpts += " \"-Ddb.default.password=$FENTATRA_DATABASE_PASSWORD\" ";
            }

            // Play 2.4 and later get db.default.username plus the Slick settings; older versions
            // get db.default.user in the else branch.
            if (playVersion >= 24) {
                if (!StringUtils.contains(userJvmOpts, "-Ddb.default.username=")) {
                    sysPropOpts += " \"-Ddb.default.username=$FENTATRA_DATABASE_USER\"";
                }

                if (!StringUtils.contains(userJvmOpts, "-Dslick.dbs.default.db.user=")) {
                    sysPropOpts += " \"-Dslick.dbs.default.db.user=$FENTATRA_DATABASE_USER\"";
                }
                if (!StringUtils.contains(userJvmOpts, "-Dslick.dbs.default.db.driver=")) {
                    sysPropOpts += " \"-Dslick.dbs.default.db.driver=" + config.dbType.getJdbcDriverClass() + "\"";
                }
                if (!StringUtils.contains(userJvmOpts, "-Dslick.dbs.default.db.url=")) {
                    sysPropOpts += " \"-Dslick.dbs.default.db.url=$FENTATRA_DATABASE_URL\"";
                }
                if (!StringUtils.contains(userJvmOpts, "-Dslick.dbs.default.db.password=")) {
                    sysPropOpts += " \"-Dslick.dbs.default.db.password=$FENTATRA_DATABASE_PASSWORD\"";
                }

                // Only MySQL and PostgreSQL map to a Slick driver; any other database type gets no
                // slick.dbs.default.driver property.
                if (!StringUtils.contains(userJvmOpts, "-Dslick.dbs.default.driver=")) {
                    if (DbType.MYSQL == config.dbType) {
                        sysPropOpts += " \"-Dslick.dbs.default.driver=slick.driver.MySQLDriver$\"";
                    }
                    else if (DbType.POSTGRESQL == config.dbType) {
                        sysPropOpts += " \"-Dslick.dbs.default.driver=slick.driver.PostgresDriver$\"";
                    }
                }
            } else if (!StringUtils.contains(userJvmOpts, "-Ddb.default.user=")) {
                sysPropOpts += " \"-Ddb.default.user=$FENTATRA_DATABASE_USER\"";
            }
        }

        Map<PortName, Port> ports = config.getPorts();
        Port httpPort = ports.get(PortName.HTTP);
        Port httpsPort = ports.get(PortName.HTTPS);

        String rootDir = payload.getRootPath();
        String classpath = " -cp \"/app" + rootDir + "/conf:/app" + rootDir + "/lib/*\"";
        // When an HTTPS port is set, its number becomes -Dhttps.port.
        String httpsArgs = httpsPort == null ? "" : (" -Dhttps.port=" + httpsPort.getNumber());

        String keystorePath = rootDir + "/conf/fentatra.jks";
        String httpsKeystoreArgs;
        // Zip entry names have no leading slash, so "/myapp/conf/fentatra.jks" is looked up as
        // "myapp/conf/fentatra.jks". A keystore supplied by the user takes precedence over the ACM
        // self-signed one.
        if (payload.getEntries().keySet().contains(keystorePath.substring(1))) {
            logger.debug("Detected user-supplied KeyStore at " + keystorePath);
            httpsKeystoreArgs = buildKeyStoreArgs("/app" + keystorePath, "fentatra");
        } else if (config.tlsType == TlsType.ACM) {
            httpsKeystoreArgs = buildKeyStoreArgs("/app-config/fentatra-selfsigned.jks", "fentatra-selfsigned");
        } else {
            httpsKeystoreArgs = "";
        }

        String httpArgs;
        // Play 2.2 and later always get an http.port property, and "disabled" turns the HTTP
        // listener off when only HTTPS is configured.
        if (playVersion >= 22) {
            // From Play 2.2 on, http.port is set to "disabled" when there is no HTTP port
            httpArgs = "-Dhttp.port=" + (httpPort == null ? "disabled" : httpPort.getNumber());
        } else {
            // Older Play versions get no http.port property when there is no HTTP port
            httpArgs = (httpPort == null ? "" : ("-Dhttp.port=" + httpPort.getNumber()));
        }

        return httpArgs + httpsArgs + httpsKeystoreArgs + classpath + sysPropOpts;
    }

    /**
     * Play 2.4 and later read the play.server.https.keyStore.* properties, and older versions read
     * https.keyStore and https.keyStorePassword. The path is quoted and the password is not.
     */
    private String buildKeyStoreArgs(String keystorePath, String password) {
        String httpsKeystoreArgs;

        if (playVersion >= 24) {
            httpsKeystoreArgs = " \"-Dplay.server.https.keyStore.path=" + keystorePath + "\"" +
                    " -Dplay.server.https.keyStore.password=" + password;
        } else {
            httpsKeystoreArgs = " \"-Dhttps.keyStore=" + keystorePath + "\"" +
                    " -Dhttps.keyStorePassword=" + password;
        }

        return httpsKeystoreArgs;
    }

    @Override
    protected final void findPayloadPort(Map<EnvVarName, EnvVarValue> environmentVars) {
        EnvVarValue existingMainClass = environmentVars.get(EnvVarName.FENTATRA_JVM_MAIN_CLASS);
        // A main class that is already present is kept; otherwise Play 2.4+ gets ProdServerStart
        // and older versions get NettyServer.
        if (existingMainClass == null) {
            if (playVersion >= 24) {
                environmentVars.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("play.core.server.ProdServerStart"));
            } else {
                environmentVars.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("play.core.server.NettyServer"));
            }
        }
    }

    @Override
    protected final void checkConfig() {
        // PlayConfig is rebuilt from application.conf on each call.
        PlayConfig appConfig = payload.loadAppConfig(config.tlsType);

        addDefaultPorts(appConfig.ports);

        // An empty payload path falls back to the context path, so a context of "/shop" serves the
        // app at "/shop" without extra settings.
        if (!StringUtils.hasLength(config.payloadPath)) {
            config.setPayloadPath(appConfig.contextPath);
            // The log line is written only before initialization, so repeated checks do not log it
            // again.
            if (!initialized) {
                logger.debug("Auto-configured payload path to " + config.payloadPath);
            }
        }

        // The health check follows the same rule, so it probes the application's context root by
        // default.
        if (!StringUtils.hasLength(config.healthcheckPath)) {
            config.setHealthcheckPath(appConfig.contextPath);
            if (!initialized) {
                logger.debug("Auto-configured healthcheck path to " + config.healthcheckPath);
            }
        }

        // The superclass check runs last so it sees the ports and paths filled in above.
        super.checkConfig();
    }
}
