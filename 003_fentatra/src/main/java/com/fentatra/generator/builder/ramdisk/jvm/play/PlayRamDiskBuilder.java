/*
 * Builds the RAM disk and JVM launch settings for a Play application payload, tuning config keys,
 * main class and HTTP port handling to the Play version read from the payload's jar names.
 * doAdjustSpecBasedOnConfig may generate a default application.conf into generatedConfig.
 * installPayloadWithDependencies and adjustEnvVars only write that file and its -Dconfig.file flag
 * if that method has already run. computeJvmExtraArgs assembles one argument string from the
 * spec's database type, ports and TLS type and from the payload's entries.
 */
package com.fentatra.generator.builder.ramdisk.jvm.play;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.jvm.JvmRamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayRamDiskBuilder<P extends PlayPayload> extends JvmRamDiskBuilder<P> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlayRamDiskBuilder.class);

    /**
     * Path relative to the start dir; package-private because PlayZipPayload uses it to detect a
     * bundled JRE and its cacerts.
     */
    static final String CUSTOM_JRE_LOCATION = "conf/jre";

    private static final String NATIVE_LOCATION = "conf/native";

    /**
     * Major and minor digits packed as one number, e.g. 23 for 2.3; 21 means no play-exceptions
     * jar was found and 26 means 2.6 or newer.
     */
    private final int playVersion;

    /**
     * Stays null unless doAdjustSpecBasedOnConfig generated a default config.
     */
    private String generatedConfig;

    public PlayRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);
        // Runs after super, which must already have set payload, since detection scans its
        // entries.
        this.playVersion = detectPlayVersion();
    }

    /**
     * The first entry containing the play-exceptions jar path decides, checking -2.2 through -2.5
     * in order. For example, "x/lib/com.typesafe.play.play-exceptions-2.4.8.jar" fails the -2.2
     * and -2.3 checks and returns 24. A matching jar with none of these suffixes gives 26.
     */
    private int detectPlayVersion() {
        for (String name : payload.getEntries().keySet()) {
            if (name.contains("/lib/com.typesafe.play.play-exceptions-")) {
                if (name.contains("-2.2")) {
                    LOGGER.debug("Detected Play 2.2.x");
                    return 22;
                }
                if (name.contains("-2.3")) {
                    LOGGER.debug("Detected Play 2.3.x");
                    return 23;
                }
                if (name.contains("-2.4")) {
                    LOGGER.debug("Detected Play 2.4.x");
                    return 24;
                }
                if (name.contains("-2.5")) {
                    LOGGER.debug("Detected Play 2.5.x");
                    return 25;
                }
                LOGGER.debug("Detected Play 2.6.x or newer");
                return 26;
            }
        }
        LOGGER.debug("Detected Play 2.1.x");
        return 21;
    }

    @Override
    protected void installPayloadWithDependencies() throws IOException {
        // The "app" base dir is the same root that getStartDir, the classpath and the keystore
        // paths prefix with "/app".
        payload.installInto(ramDisk, "app");
        if (spec.getTlsType() == TlsType.ACM) {
            // With ACM, a self-signed KeyStore is added to /app-config for Play's HTTPS connector
            ramDisk.createFile("app-config/fentatra-selfsigned.jks", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks"));
        }
        // Written to the path that adjustEnvVars passes as -Dconfig.file.
        if (generatedConfig != null) {
            ramDisk.createFile("app-config/application.conf", false, generatedConfig);
        }
    }

    @Override
    protected String getStartDir() {
        // The dir prefix already starts with a slash, e.g. "/shop-1.0", giving "/app/shop-1.0".
        return "/app" + payload.getDirPrefix();
    }

    @Override
    protected void installCustomJRE() throws IOException {
        // The link named jre points into the payload's own conf/jre, so no separate JRE is copied.
        ramDisk.createSymLink("jre", getStartDir() + "/" + CUSTOM_JRE_LOCATION);
    }

    @Override
    protected void installNativeBinariesAndLibs() throws IOException {
        ramDisk.createSymLink("native", getStartDir() + "/" + NATIVE_LOCATION);
    }

    /**
     * Each -D flag is added only if the user's JVM args do not already define that key, so user
     * values win. The database values stay $FENTATRA_* references and are not resolved here.
     */
    @Override
    protected String computeJvmExtraArgs() {
        /**
         * DATABASE
         */
        String dbParams = "";
        DbType dbType = spec.getDbType();
        // A null or NONE database type adds no database flags.
        if (dbType != null && DbType.NONE != dbType) {
            String jvmArgs = spec.getJvm().getJvmArgs();

            // db.default.driver
            if (!StringUtils.contains(jvmArgs, "-Ddb.default.driver=")) {
                dbParams += " \"-Ddb.default.driver=" + dbType.getJdbcDriverClass() + "\"";
            }

            // db.default.url
            if (!StringUtils.contains(jvmArgs, "-Ddb.default.url=")) {
                dbParams += " \"-Ddb.default.url=$FENTATRA_DATABASE_URL\"";
            }

            // db.default.password
            if (!StringUtils.contains(jvmArgs, "-Ddb.default.password=")) {
                dbParams += " \"-Ddb.default.password=$FENTATRA_DATABASE_PASSWORD\" ";
            }

            // Play 2.4 and newer take db.default.username plus the slick.dbs keys; older versions
            // use db.default.user instead.
            if (playVersion >= 24) {
                // db.default.username
                if (!StringUtils.contains(jvmArgs, "-Ddb.default.username=")) {
                    dbParams += " \"-Ddb.default.username=$FENTATRA_DATABASE_USER\"";
                }

                // slick.dbs.default.db.user
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.db.user=")) {
                    dbParams += " \"-Dslick.dbs.default.db.user=$FENTATRA_DATABASE_USER\"";
                }

                // slick.dbs.default.db.driver
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.db.driver=")) {
                    dbParams += " \"-Dslick.dbs.default.db.driver=" + dbType.getJdbcDriverClass() + "\"";
                }

                // slick.dbs.default.db.url
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.db.url=")) {
                    dbParams += " \"-Dslick.dbs.default.db.url=$FENTATRA_DATABASE_URL\"";
                }

                // slick.dbs.default.db.password
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.db.password=")) {
                    dbParams += " \"-Dslick.dbs.default.db.password=$FENTATRA_DATABASE_PASSWORD\"";
                }

                // slick.dbs.default.driver
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.driver=")) {
                    // Only MySQL and PostgreSQL get a slick profile; any other type adds no
                    // slick.dbs.default.driver flag.
                    if (DbType.MYSQL == dbType) {
                        dbParams += " \"-Dslick.dbs.default.driver=slick.driver.MySQLDriver$\"";
                    }
                    else if (DbType.POSTGRESQL == dbType) {
                        dbParams += " \"-Dslick.dbs.default.driver=slick.driver.PostgresDriver$\"";
                    }
                }
            }
            // < 2.4
            else {
                // db.default.user
                if (!StringUtils.contains(jvmArgs, "-Ddb.default.user=")) {
                    dbParams += " \"-Ddb.default.user=$FENTATRA_DATABASE_USER\"";
                }
            }
        }

        /**
         * HTTP/S
         */
        Map<PortName, Port> ports = spec.getPorts();
        // Either port may be null when the spec does not define it, which drops or changes the
        // matching flags below.
        Port httpPort = ports.get(PortName.HTTP);
        Port httpsPort = ports.get(PortName.HTTPS);

        /**
         * CLASSPATH
         */
        String archiveDir = payload.getDirPrefix();
        String classpathParams = " -cp \"/app" + archiveDir + "/conf:/app" + archiveDir + "/lib/*\"";

        /**
         * HTTPS PORT
         */
        String httpsPortParams = httpsPort == null ? "" : " -Dhttps.port=" + httpsPort.getNumber();

        /**
         * KEYSTORE
         */
        String keyStoreParams;
        // Starts with the prefix's slash, e.g. "/shop-1.0/conf/fentatra.jks".
        String fentatraJks = archiveDir + "/conf/fentatra.jks";
        String fentatraSelfSignedJks = "/app-config/fentatra-selfsigned.jks";
        // Entry keys have no leading slash, so it is stripped before the lookup. A user-supplied
        // conf/fentatra.jks takes precedence over the ACM self-signed store.
        if (payload.getEntries().keySet().contains(fentatraJks.substring(1))) {
            LOGGER.debug("Detected user-supplied KeyStore at " + fentatraJks);
            // A user keystore is expected to use the fixed password "fentatra".
            keyStoreParams = getKeyStoreArg("/app" + fentatraJks, "fentatra");
        }
        else if (spec.getTlsType() == TlsType.ACM) {
            keyStoreParams = getKeyStoreArg(fentatraSelfSignedJks, "fentatra-selfsigned");
        }
        else {
            keyStoreParams = "";
        }

        /**
         * HTTP PORT
         */
        String httpPortParams;
        // From 2.2, a missing HTTP port passes the value disabled, so only HTTPS is served. For
        // 2.1 the flag is simply omitted.
        if (playVersion >= 22) {
            String value = "disabled";
            if (httpPort != null) {
                value = String.valueOf(httpPort.getNumber());
            }
            httpPortParams = "-Dhttp.port=" + value;
        }
        else {
            httpPortParams = httpPort == null ? "" : "-Dhttp.port=" + httpPort.getNumber();
        }

        // httpPortParams is the only part without a leading space, so it must come first. Every
        // later part brings its own separator.
        return httpPortParams + httpsPortParams + keyStoreParams + classpathParams + dbParams;
    }

    /**
     * 2.4 and newer read play.server.https.keyStore.*, older versions read https.keyStore. The
     * path is quoted but the password is not.
     */
    private String getKeyStoreArg(String keyStoreLocation, String keyStorePassword) {
        String keyStoreParams;
        if (playVersion >= 24) {
            keyStoreParams = " \"-Dplay.server.https.keyStore.path=" + keyStoreLocation + "\"" +
                    " -Dplay.server.https.keyStore.password=" + keyStorePassword;
        }
        else {
            keyStoreParams = " \"-Dhttps.keyStore=" + keyStoreLocation + "\"" +
                    " -Dhttps.keyStorePassword=" + keyStorePassword;
        }
        return keyStoreParams;
    }

    @Override
    protected void adjustEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        // FENTATRA_JVM_MAIN_CLASS
        if (playVersion >= 24) {
            // putIfAbsent keeps any main class the user already set. ProdServerStart is used from
            // 2.4 and NettyServer before that.
            putIfAbsent(envVars, EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("play.core.server.ProdServerStart"));
        }
        else {
            putIfAbsent(envVars, EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("play.core.server.NettyServer"));
        }

        if (generatedConfig != null) {
            // FENTATRA_JVM_ARGS
            EnvVarValue jvmArgsEnvVar = envVars.get(EnvVarName.FENTATRA_JVM_ARGS);
            // A missing variable counts as empty, so the appended flag then starts with a space.
            String jvmArgs = jvmArgsEnvVar == null ? "" : jvmArgsEnvVar.getValue();
            // A user-supplied -Dconfig.file wins over the generated file.
            if (!jvmArgs.contains("-Dconfig.file=")) {
                jvmArgs = jvmArgs + " -Dconfig.file=/app-config/application.conf";
                envVars.put(EnvVarName.FENTATRA_JVM_ARGS, EnvVarValue.flexi(jvmArgs));
            }
        }
    }

    @Override
    protected void doAdjustSpecBasedOnConfig() {
        PlayConfig playConfig = payload.getApplicationConf(spec.getTlsType());
        // Defaults are generated only for an empty config on Play 2.5 or newer. They hold a
        // 64-character random secret, under play.http.secret.key from 2.6 and play.crypto.secret
        // for 2.5, plus a hosts filter allowing ".".
        if (playConfig.isEmpty() && playVersion >= 25) {
            LOGGER.debug("Found empty application.conf => using default configuration file");
            generatedConfig = (playVersion >= 26 ? "play.http.secret.key" : "play.crypto.secret") + "=\"" + StringUtils.randomString(64) + "\"\n" +
                    "play.filters.hosts {\n" +
                    "  allowed = [\".\"]\n" +
                    "}";
            // Reparsed so that the ports and paths below come from the generated text.
            playConfig = new PlayConfig(spec.getTlsType(), generatedConfig);
        }

        autoConfigurePorts(playConfig.getPorts());

        // The payload path and healthcheck path are filled only when unset, both from the config's
        // payload path. Logging is skipped once messagesDisplayed is true.
        if (spec.getPayloadPath() == null) {
            spec.setPayloadPath(playConfig.getPayloadPath());
            if (!messagesDisplayed) {
                LOGGER.debug("Auto-configured payload path to " + spec.getPayloadPath());
            }
        }

        if (spec.getHealthcheckPath() == null) {
            spec.setHealthcheckPath(playConfig.getPayloadPath());
            if (!messagesDisplayed) {
                LOGGER.debug("Auto-configured healthcheck path to " + spec.getHealthcheckPath());
            }
        }

        // Runs last so the superclass sees the adjusted ports and paths.
        super.doAdjustSpecBasedOnConfig();
    }
}
