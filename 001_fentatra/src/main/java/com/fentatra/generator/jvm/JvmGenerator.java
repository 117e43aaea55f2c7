/*
 * Builds the boot image for JVM applications. The constructor registers native libraries and a
 * font, plus spring-loaded in live mode. checkConfig then decides from the payload whether to add
 * OpenJDK, use payload cacerts and attach the New Relic agent. writeExtraFiles, addCacerts,
 * addEnvironment and buildLaunchScript act on those decisions, so checkConfig must run before
 * them. Subclasses supply the custom-JRE writing, the main class spec and the port lookup. The
 * launch script is a single java command built from agents, fixed JVM flags and variable
 * references.
 */
package com.fentatra.generator.jvm;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.build.context.GeneratorContext;
import com.fentatra.generator.initrd.InitrdBuilder;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.PropertiesConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JvmGenerator<P extends JvmPayload> extends InitrdBuilder<P> {

    private static final Logger logger = LoggerFactory.getLogger(JvmGenerator.class);

    /**
     * Field initializers run after super(...) returns and before the constructor body, so these
     * four are already set when the body adds them to components.
     */
    private final Component      libPng             = createComponent(ComponentId.LIBPNG);

    private final Component      zlib               = createComponent(ComponentId.ZLIB);

    private final Component      freeType           = createComponent(ComponentId.FREETYPE);

    private final Component      veraFont           = createComponent(ComponentId.TTF_BITSTREAM_VERA);

    /**
     * Set only in live mode; every use is guarded by the same config.live check.
     */
    private Component            springLoaded;

    /**
     * Set in checkConfig only when a New Relic key exists; later uses check config.newRelicKey
     * instead of this field.
     */
    private Component            newRelic;

    /**
     * Stays null when the payload brings its own JRE; writeExtraFiles reads it only on the
     * bundled-JRE branch.
     */
    private Component            openJdk;

    /**
     * Cacerts taken from the payload, or null; addCacerts writes them to cacerts/cacerts.
     */
    private byte[]               cacerts2;

    /**
     * Chooses between writeCustomJre and bundling OpenJDK with its fonts and policy files.
     */
    private boolean              customJre;

    public JvmGenerator(GeneratorContext context, ComponentFactory factory, PropertiesConfig config, Collection<Component> components) {
        super(context, factory, config, components);

        this.components.addAll(Arrays.asList(this.libPng, this.zlib, this.freeType, this.veraFont));
        if (config.live) {
            springLoaded = createComponent(ComponentId.SPRINGLOADED);
            this.components.add(springLoaded);
        }
    }

    @Override
    public void checkConfig() {
        // The initialized flag only mutes the debug messages; the components are added on every
        // call.
        customJre = payload.hasCustomJre();
        if (!customJre) {
            openJdk = createComponent(ComponentId.OPENJDK);
            components.add(openJdk);
        } else if (!initialized) {
            logger.debug("Overriding OpenJDK JRE with custom JRE included in payload ...");
        }

        cacerts2 = payload.getCacerts();
        if (cacerts2 != null && !initialized) {
            logger.debug("Overriding default cacerts with cacerts included in payload ...");
        }

        NewRelicLicenseReader nrpayload = payload.getNewRelicConfig();
        // An explicit key in config wins; the payload's newrelic.yml is read only when none is
        // set, and a null result leaves the agent off.
        if (config.newRelicKey == null && nrpayload != null) {
            config.newRelicKey = nrpayload.readLicenseKey();
        }

        if (config.newRelicKey != null) {
            if (!this.initialized) {
                logger.debug("Detected New Relic config");
            }
            newRelic = createComponent(ComponentId.NEWRELIC_JAVA);
            components.add(newRelic);
        }
    }

    @Override
    public final void writeExtraFiles() throws IOException {
        // These three native libraries go to the archive root for both JRE choices; the Vera font
        // is added only on the bundled-OpenJDK branch.
        archive.addResource(IOUtils.copyToByteArray(libPng.resourcePath), "");
        archive.addResource(IOUtils.copyToByteArray(zlib.resourcePath), "");
        archive.addResource(IOUtils.copyToByteArray(freeType.resourcePath), "");

        if (customJre) {
            writeCustomJre();
        } else {
            // The parent directories are created before any files are placed beneath them.
            archive.addDirectory("jre");
            archive.addDirectory("jre/lib");
            archive.addDirectory("jre/lib/security");

            // Each policy jar is written only when the payload carries one.
            byte[] localPolicy = payload.getLocalPolicy();
            if (localPolicy != null) {
                logger.debug("Overriding JRE local_policy.jar with version included in payload ...");
                archive.addFile("jre/lib/security/local_policy.jar", false, localPolicy);
            }

            byte[] usExportPolicy = payload.getUsExportPolicy();
            if (usExportPolicy != null) {
                logger.debug("Overriding JRE US_export_policy.jar with version included in payload ...");
                archive.addFile("jre/lib/security/US_export_policy.jar", false, usExportPolicy);
            }

            archive.addResource(IOUtils.copyToByteArray(openJdk.resourcePath), "jre/");
            archive.addFile("jre/lib/management/jmxremote.password", false, "fentatra  fentatra");
            // These symlinks point the JRE's freetype and font paths at the system library and at
            // the Vera font directory added just below.
            archive.addSymlink("jre/lib/amd64/libfreetype.so.6", "/usr/lib/x86_64-linux-gnu/libfreetype.so.6");
            archive.addDirectory("ttf-bitstream-vera");
            archive.addResource(IOUtils.copyToByteArray(veraFont.resourcePath), "ttf-bitstream-vera/");
            archive.addDirectory("jre/lib/fonts");
            archive.addSymlink("jre/lib/fonts/LucidaSansRegular.ttf", "/ttf-bitstream-vera/Vera.ttf");
            archive.addSymlink("jre/lib/fonts/fallback", "/ttf-bitstream-vera");
            archive.addSymlink("jre/lib/fontconfig.properties", "/ttf-bitstream-vera/fontconfig.properties");
        }

        // Runs on both JRE branches.
        addCacerts();

        if (config.newRelicKey != null) {
            String yamlString;
            // Without a payload newrelic.yml, a minimal YAML is generated that puts the key's
            // string form under common.license_key.
            if (payload.getNewRelicConfig() == null) {
                yamlString = "common:\n  license_key: '" + config.newRelicKey + "'";
            } else {
                yamlString = payload.getNewRelicConfig().yaml;
            }

            archive.addFile("newrelic/newrelic.yml", false, yamlString);
            // The launch script expects the agent jar at /newrelic/newrelic/newrelic.jar and the
            // config at /newrelic/newrelic.yml.
            archive.addArchive(IOUtils.copyToByteArray(newRelic.resourcePath), "newrelic/", null, false);
        }

        // Created on every build, even when no agent jar is written into it.
        archive.addDirectory("javaagents");

        if (config.live) {
            archive.addFile("javaagents/springloaded.jar", false, IOUtils.copyToByteArray(springLoaded.resourcePath));
        }
    }

    public abstract void writeCustomJre() throws IOException;

    @Override
    protected final void addCacerts() throws IOException {
        // The payload cacerts are written first, and the base method is then always called.
        if (cacerts2 != null) {
            archive.addFile("cacerts/cacerts", false, cacerts2);
        }

        super.addCacerts();
    }

    @Override
    protected final void addEnvironment(Map<EnvVarName, EnvVarValue> env) {
        String args = config.getJvmConfig().getArgs();
        // The JVM args, main class and main args are passed as environment variables; the launch
        // command references them by their quoted names.
        env.put(EnvVarName.FENTATRA_JVM_ARGS, EnvVarValue.flexi(args));

        String mainClass = config.getJvmConfig().getMainClass();
        env.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(mainClass));

        String mainArgs = config.getJvmConfig().getMainArgs();
        env.put(EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.flexi(mainArgs));

        Boolean jmx = config.getJvmConfig().getJmx();
        // The Boolean is turned into text by concatenation; e.g. true becomes "true".
        env.put(EnvVarName.FENTATRA_JVM_JMX, EnvVarValue.flexi(jmx + ""));

        if (config.newRelicKey != null) {
            env.put(EnvVarName.of("NEW_RELIC_LOG"), EnvVarValue.asIs("STDOUT"));
        }
    }

    /**
     * The default supplies no extra agents; buildLaunchScript places any returned here before the
     * payload's agents.
     */
    public Collection<String> getExtraAgents() {
        return Collections.emptyList();
    }

    public abstract String getMainClassSpec();

    public abstract void findPayloadPort(Map<EnvVarName, EnvVarValue> env);

    @Override
    protected final String buildLaunchScript(String firstBootSql, Map<EnvVarName, EnvVarValue> env) {
        // Agent order is spring-loaded, then New Relic, then subclass extras, then payload agents,
        // each followed by a space.
        StringBuilder agents = new StringBuilder();

        if (config.live) {
            agents.append("-javaagent:/javaagents/springloaded.jar -noverify ");
        }

        if (config.newRelicKey != null) {
            agents.append("-javaagent:/newrelic/newrelic/newrelic.jar -Dnewrelic.config.file=/newrelic/newrelic.yml ");
        }

        List<String> availableAgents = new ArrayList<String>();
        availableAgents.addAll(getExtraAgents());
        availableAgents.addAll(payload.getJavaAgents());
        for (String javaagent : availableAgents) {
            agents.append("-javaagent:").append(javaagent).append(" ");
        }

        // Called only for its effect on env, before the main class spec is read.
        findPayloadPort(env);
        final String mainClassSpec = getMainClassSpec();

        // The pieces are joined with spaces; the ${...} markers and the three quoted variable
        // names stay in the command as text.
        String jvmCmd = StringUtils.collectionToDelimitedString(Arrays.asList(
                "/jre/bin/java ",
                agents.toString(),
                "-d64 ${xmx} -XX:OnOutOfMemoryError=\"killall -3 java\" -Djavax.net.ssl.trustStore=/cacerts/cacerts -Djavax.net.ssl.trustStorePassword=changeit -Djava.awt.headless=true -Dfile.encoding=UTF-8 -Djava.net.preferIPv4Stack=true -Djava.security.egd=file:/dev/./urandom -Djdk.reflect.allowGetCallerClass=true ${debug} ${jmx} ${jvmsysprops} ",
                mainClassSpec,
                EnvVarName.FENTATRA_JVM_ARGS.quote(),
                EnvVarName.FENTATRA_JVM_MAIN_CLASS.quote(),
                EnvVarName.FENTATRA_JVM_MAIN_ARGS.quote()
        ), " ");

        // e.g. -XX:OnOutOfMemoryError="killall -3 java" becomes -XX:OnOutOfMemoryError=\"killall
        // -3 java\".
        jvmCmd = jvmCmd.replace("\"", "\\\""); // escape quotes for embedding in the launch template

        return Template.process("generator/launch-jvm.template", getDataDirectory(), jvmCmd, firstBootSql);
    }

    @Override
    public void addStartupCommands(List<String> startupCommands) {
        super.addStartupCommands(startupCommands);

        if (payload.getNewRelicConfig() == null) {
            // Only when the payload has no newrelic.yml, the app name is built at boot from two
            // variables; e.g. app "shop" in env "prod" gives "shop (prod)".
            startupCommands.add("export NEW_RELIC_APP_NAME=\"$FENTATRA_APP ($FENTATRA_ENV)\"");
        }
    }

    @Override
    protected final DbType detectDbType() {
        // The database type is taken from the payload.
        return payload.getDbType();
    }

    @Override
    protected final String getPathSuffix() {
        // The leading colon lets this suffix be appended to an existing PATH, so /native/bin is
        // searched last.
        return ":/native/bin";
    }

    @Override
    protected final String getLibraryPathSuffix() {
        return ":/native/lib";
    }

}
