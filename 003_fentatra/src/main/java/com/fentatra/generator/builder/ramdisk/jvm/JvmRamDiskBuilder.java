/*
 * Assembles the ram disk for JVM applications: native libraries and fonts, either a bundled
 * OpenJDK or a payload-supplied JRE, cacerts, an optional New Relic agent, Java agents, and the
 * launch script that starts java. The constructor registers the fixed components.
 * doAdjustSpecBasedOnConfig then reads the payload and sets customJRE and cacertsBytes, and
 * decides whether openjdk and newrelic_java are fetched; doBuild relies on those fields already
 * being set. The New Relic license key on spec is the one switch that several methods check to
 * install the agent, add its flags and set its env vars. Subclasses supply the custom JRE install,
 * extra JVM arguments and env var adjustments.
 */
package com.fentatra.generator.builder.ramdisk.jvm;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.RamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JvmRamDiskBuilder<P extends JvmPayload> extends RamDiskBuilder<P> {
    private static final Logger LOGGER = LoggerFactory.getLogger(JvmRamDiskBuilder.class);

    protected static final String NATIVE_DIRECTORY = "native";
    protected static final String JRE_DIRECTORY = "jre";
    /**
     * Resolves to /jre/bin/java, under the same jre directory that installOpenJDK extracts OpenJDK
     * into.
     */
    private static final String JAVA_EXE =
            "/" + JRE_DIRECTORY + "/bin/java ";
    /**
     * The trust store path is cacerts/cacerts, the file installCacerts writes from the payload. On
     * out-of-memory the JVM runs killall -3, which sends SIGQUIT so that java processes print
     * thread dumps. The ${...} markers are left in the string as they are.
     */
    private static final String JAVA_ARGS =
            "-d64 ${xmx} -XX:OnOutOfMemoryError=\"killall -3 java\" " +
            "-Djavax.net.ssl.trustStore=/cacerts/cacerts -Djavax.net.ssl.trustStorePassword=changeit " +
            "-Djava.awt.headless=true -Dfile.encoding=UTF-8 -Djava.net.preferIPv4Stack=true -Djava.security.egd=file:/dev/./urandom " +
            "-Djdk.reflect.allowGetCallerClass=true " +
            "${debug} ${jmx} ${jvmsysprops} ";
    /**
     * File name of the JMX remote password file that installOpenJDK writes under
     * jre/lib/management.
     */
    public static final String JMXREMOTE_PASSWORD_FILE = "jmxremote.password";

    /**
     * These four are fetched when the object is created, before any payload is read, and the
     * constructor adds them to components.
     */
    private final Component libpng            = getComponent(ComponentId.LIBPNG);
    private final Component zlib              = getComponent(ComponentId.ZLIB);
    private final Component freetype          = getComponent(ComponentId.FREETYPE);
    private final Component ttf_bitstream_vera= getComponent(ComponentId.TTF_BITSTREAM_VERA);

    /**
     * Set by the constructor only in live mode and null otherwise, so it is used only behind
     * spec.isLive() checks.
     */
    private Component springloaded;
    /**
     * Set by doAdjustSpecBasedOnConfig only when a license key is known.
     */
    private Component newrelic_java;
    /**
     * Set by doAdjustSpecBasedOnConfig only when the payload has no custom JRE; installOpenJDK
     * needs it to be non-null.
     */
    private Component openjdk;

    /**
     * Payload cacerts, or null when the payload has none.
     */
    private byte[] cacertsBytes;
    private boolean customJRE;

    public JvmRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);

        components.addAll(Arrays.asList(
                libpng,
                zlib,
                freetype,
                ttf_bitstream_vera
        ));

        // Spring-loaded is a dependency only in live mode; installJavaAgents and
        // createLaunchScript repeat the same check, so the jar and its -javaagent flag appear
        // together.
        if (spec.isLive()) {
            springloaded = getComponent(ComponentId.SPRINGLOADED);
            components.add(springloaded);
        }
    }

    @Override
    protected void doAdjustSpecBasedOnConfig() {
        // Decides whether doBuild calls installCustomJRE or installOpenJDK; the OpenJDK component
        // is added only when it will be installed.
        customJRE = payload.hasCustomJRE();
        if (!customJRE) {
            openjdk = getComponent(ComponentId.OPENJDK);
            components.add(openjdk);
        } else {
            if (!messagesDisplayed) {
                LOGGER.debug("Overriding OpenJDK JRE with custom JRE included in payload ...");
            }
        }

        // Kept for installCacerts, which runs later during doBuild.
        cacertsBytes = payload.getCACerts();
        if (cacertsBytes != null) {
            if (!messagesDisplayed) {
                LOGGER.debug("Overriding default cacerts with cacerts included in payload ...");
            }
        }

        // A license key already on spec takes precedence; the payload's newrelic.yml fills it in
        // only when spec has none. If getLicenseKey finds no key it returns null, so spec stays
        // without a key and the agent component is not added.
        NewRelicConfig newRelicConfig = payload.getNewRelicConfig();
        if (spec.getNewRelicLicenseKey() == null && newRelicConfig != null) {
            spec.setNewRelicLicenseKey(newRelicConfig.getLicenseKey());
        }
        if (spec.getNewRelicLicenseKey() != null) {
            if (!messagesDisplayed) {
                LOGGER.debug("Detected New Relic config");
            }
            newrelic_java = getComponent(ComponentId.NEWRELIC_JAVA);
            components.add(newrelic_java);
        }
    }

    @Override
    public final void doBuild() throws IOException {
        // Extracted at the ram disk root; the fonts archive is installed separately, and only by
        // installOpenJDK.
        ramDisk.installTarGzArchive(libpng.getBytes(), "");
        ramDisk.installTarGzArchive(zlib.getBytes(), "");
        ramDisk.installTarGzArchive(freetype.getBytes(), "");

        installJRE();

        // installNewRelicJavaAgent uses newrelic_java, which doAdjustSpecBasedOnConfig adds under
        // this same license-key check.
        if (spec.getNewRelicLicenseKey() != null) {
            installNewRelicJavaAgent();
        }
        // Runs on every build, so the javaagents directory exists even when it stays empty.
        installJavaAgents();
    }

    private void installJRE() throws IOException {
        if (customJRE) {
            installCustomJRE();
        } else {
            installOpenJDK();
        }
        // Runs after either JRE install, so payload cacerts apply to custom and OpenJDK JREs
        // alike.
        installCacerts();
    }

    protected abstract void installCustomJRE() throws IOException;

    private void installOpenJDK() throws IOException {
        // The directories are created first because the optional policy jars below are written
        // into jre/lib/security before the OpenJDK archive is extracted into jre/.
        ramDisk.createDir(JRE_DIRECTORY);
        ramDisk.createDir(JRE_DIRECTORY + "/lib");
        ramDisk.createDir(JRE_DIRECTORY + "/lib/security");

        byte[] localPolicyJar = payload.getLocalPolicyJar();
        if (localPolicyJar != null) {
            LOGGER.debug("Overriding JRE local_policy.jar with version included in payload ...");
            ramDisk.createFile(JRE_DIRECTORY + "/lib/security/local_policy.jar", false, localPolicyJar);
        }
        byte[] usExportPolicyJar = payload.getUsExportPolicyJar();
        if (usExportPolicyJar != null) {
            LOGGER.debug("Overriding JRE US_export_policy.jar with version included in payload ...");
            ramDisk.createFile(JRE_DIRECTORY + "/lib/security/US_export_policy.jar", false, usExportPolicyJar);
        }

        ramDisk.installTarGzArchive(openjdk.getBytes(), JRE_DIRECTORY + "/");
        ramDisk.createFile(JRE_DIRECTORY + "/lib/management/" + JMXREMOTE_PASSWORD_FILE, false, "fentatra  fentatra");

        // Links the libfreetype.so.6 that the JRE looks for to the 64-bit system library path.
        ramDisk.createSymLink(JRE_DIRECTORY + "/lib/amd64/libfreetype.so.6", "/usr/lib/x86_64-linux-gnu/libfreetype.so.6");

        // Fonts come from ttf-bitstream-vera: Vera.ttf stands in for LucidaSansRegular.ttf, the
        // whole directory serves as the font fallback, and its fontconfig.properties becomes the
        // JRE's font configuration.
        ramDisk.createDir("ttf-bitstream-vera");
        ramDisk.installTarGzArchive(ttf_bitstream_vera.getBytes(), "ttf-bitstream-vera/");
        ramDisk.createDir(JRE_DIRECTORY + "/lib/fonts");
        ramDisk.createSymLink(JRE_DIRECTORY + "/lib/fonts/LucidaSansRegular.ttf", "/ttf-bitstream-vera/Vera.ttf");
        ramDisk.createSymLink(JRE_DIRECTORY + "/lib/fonts/fallback", "/ttf-bitstream-vera");
        ramDisk.createSymLink(JRE_DIRECTORY + "/lib/fontconfig.properties", "/ttf-bitstream-vera/fontconfig.properties");
    }

    @Override
    protected void installCacerts() throws IOException {
        // Writes to cacerts/cacerts, the trust store path set in JAVA_ARGS, before delegating to
        // the superclass.
        if (cacertsBytes != null) {
            ramDisk.createFile("cacerts/cacerts", false, cacertsBytes);
        }
        super.installCacerts();
    }

    private void installNewRelicJavaAgent() throws IOException {
        // Without a payload newrelic.yml, a minimal YAML is built from the spec key: a key K gives
        // common: followed by an indented license_key: 'K'. A payload newrelic.yml is written
        // verbatim.
        String config = payload.getNewRelicConfig() == null ?
                "common:\n" +
                        "  license_key: '" + spec.getNewRelicLicenseKey() + "'" :
                payload.getNewRelicConfig().getConfig();
        ramDisk.createFile("newrelic/newrelic.yml", false, config);
        // The zip is extracted under newrelic/, and createLaunchScript expects the agent jar at
        // /newrelic/newrelic/newrelic.jar inside it.
        ramDisk.installZipArchive(newrelic_java.getBytes(), "newrelic/");
    }

    @Override
    protected void doGenerateEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        // The java command holds only references to these env var names (see createJavaCmd); the
        // values set here fill them in at launch. isJmx() becomes the text true or false.
        String jvmArgs = spec.getJvm().getJvmArgs();
        envVars.put(EnvVarName.FENTATRA_JVM_ARGS, EnvVarValue.flexi(jvmArgs));
        envVars.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(spec.getJvm().getMainClass()));
        envVars.put(EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.flexi(spec.getJvm().getMainArgs()));
        envVars.put(EnvVarName.FENTATRA_JVM_JMX, EnvVarValue.flexi(spec.getJvm().isJmx() + ""));

        if (spec.getNewRelicLicenseKey() != null) {
            // Set as is, without the flexi wrapping used above, so the agent logs to standard
            // output.
            envVars.put(EnvVarName.of("NEW_RELIC_LOG"), EnvVarValue.asIs("STDOUT"));
        }
    }

    /**
     * Hook for subclasses. These agents come before the payload's agents in the launch command;
     * the default adds none.
     */
    protected Collection<String> getRuntimeJavaAgents() {
        return Collections.emptyList();
    }

    protected abstract String computeJvmExtraArgs();

    protected abstract void adjustEnvVars(Map<EnvVarName, EnvVarValue> envVars);

    private void installJavaAgents() throws IOException {
        ramDisk.createDir("javaagents");
        if (spec.isLive()) {
            ramDisk.createFile("javaagents/springloaded.jar", false, springloaded.getBytes());
        }
    }

    @Override
    protected String createLaunchScript(String straceCmd, Map<EnvVarName, EnvVarValue> envVars) {
        // With live mode and a license key this starts as -javaagent:/javaagents/springloaded.jar
        // -noverify -javaagent:/newrelic/newrelic/newrelic.jar
        // -Dnewrelic.config.file=/newrelic/newrelic.yml, followed by one -javaagent:X for each
        // runtime or payload agent.
        StringBuilder agents = new StringBuilder();
        if (spec.isLive()) {
            agents.append("-javaagent:").append("/javaagents").append("/springloaded.jar").append(" -noverify ");
        }
        if (spec.getNewRelicLicenseKey() != null) {
            agents.append("-javaagent:").append("/newrelic").append("/newrelic/newrelic.jar").append(" -Dnewrelic.config.file=").append("/newrelic").append("/newrelic.yml ");
        }
        List<String> allJavaAgents = new ArrayList<>();
        allJavaAgents.addAll(getRuntimeJavaAgents());
        allJavaAgents.addAll(payload.getJavaAgents());
        for (String agent : allJavaAgents) {
            agents.append("-javaagent:").append(agent).append(" ");
        }

        // The subclass hooks run after the agent list is built and before the command is
        // assembled; adjustEnvVars may change envVars in place.
        adjustEnvVars(envVars);

        String jvmExtraArgs = computeJvmExtraArgs();

        String javaCmd = createJavaCmd(agents.toString(), jvmExtraArgs);
        // Escapes each double quote, so -XX:OnOutOfMemoryError="killall -3 java" from JAVA_ARGS
        // reaches the template as -XX:OnOutOfMemoryError=\"killall -3 java\".
        String javaCommand = javaCmd.replace("\"", "\\\"");

        return Template.process("generator/launch-jvm.template",
                getStartDir(),
                javaCommand,
                straceCmd);
    }

    /**
     * Joins the parts with single spaces in a fixed order: java binary, agents, fixed JVM flags,
     * subclass extra args, then the quoted JVM-args, main-class and main-args env vars. Parts that
     * already end in a space, such as JAVA_EXE, leave doubled spaces.
     */
    static String createJavaCmd(String agents, String jvmExtraArgs) {
        return StringUtils.collectionToDelimitedString(Arrays.asList(
                JAVA_EXE,
                agents,
                JAVA_ARGS,
                jvmExtraArgs,
                EnvVarName.FENTATRA_JVM_ARGS.quote(),
                EnvVarName.FENTATRA_JVM_MAIN_CLASS.quote(),
                EnvVarName.FENTATRA_JVM_MAIN_ARGS.quote()
        ), " ");
    }

    @Override
    protected void addAdditionalPreCmds(List<String> preCmds) {
        super.addAdditionalPreCmds(preCmds);
        // The app name is exported only when the payload has no newrelic.yml of its own. For
        // example, FENTATRA_APP=shop and FENTATRA_ENV=prod give shop (prod).
        if (payload.getNewRelicConfig() == null) {
            preCmds.add("export NEW_RELIC_APP_NAME=\"$FENTATRA_APP ($FENTATRA_ENV)\"");
        }
    }

    @Override
    protected final DbType detectDbType() {
        return payload.detectDbType();
    }

    @Override
    protected String extraPathDirs() {
        // The leading colon lets this be appended directly after an existing PATH list.
        return ":/" + NATIVE_DIRECTORY + "/bin";
    }

    @Override
    protected String extraLdLibraryPathDirs() {
        // As with extraPathDirs, the leading colon allows direct appending to the library path
        // list.
        return ":/" + NATIVE_DIRECTORY + "/lib";
    }

}
