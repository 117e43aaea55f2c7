/*
 * Specialises the JVM ram-disk builder for JAR payloads by filling its hook methods. It defaults
 * the ports to HTTP when none are set, installs the payload under app, and adds a selfsigned
 * keystore for ACM TLS. It turns the payload's class path into a -cp argument and falls back to
 * the manifest Main-Class when no main class is configured. The JRE and native installs are
 * delegated to the payload with the relative targets jre and native.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar;

import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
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

public class JarRamDiskBuilder<P extends JarPayload> extends JvmRamDiskBuilder<P> {
    private static final Logger LOGGER = LoggerFactory.getLogger(JarRamDiskBuilder.class);

    public JarRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);
    }

    @Override
    protected void doAdjustSpecBasedOnConfig() {
        // The parent adjustments run first, so the empty-port check sees their result.
        super.doAdjustSpecBasedOnConfig();

        Map<PortName, Port> ports = spec.getPorts();

        // HTTP is added only when no port at all is configured; existing ports are left untouched.
        if (ports.isEmpty()) {
            // messagesDisplayed only suppresses the log line; the port is still added.
            if (!messagesDisplayed) {
                LOGGER.debug("Auto-configured " + PortName.HTTP + " port to " + Port.HTTP);
            }

            ports.put(PortName.HTTP, Port.HTTP);
        }
    }

    @Override
    protected void installPayloadWithDependencies() throws IOException {
        // "app" matches getStartDir and the /app paths the payloads return.
        payload.installInto(ramDisk, "app");

        if (spec.getTlsType() == TlsType.ACM) {
            // The keystore is loaded through IOUtils from a generator resource path and written
            // under app-config.
            ramDisk.createFile("app-config/fentatra-selfsigned.jks", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks"));
        }
    }

    @Override
    protected String getStartDir() {
        return "/app";
    }

    @Override
    protected String computeJvmExtraArgs() {
        String classPath = payload.getClassPath();
        if (StringUtils.hasLength(classPath)) {
            // Example: class path /app/x.jar yields -cp "/app/x.jar"; the quotes keep spaces
            // intact, and an empty class path yields no argument.
            return "-cp \"" + classPath + "\"";
        }
        return "";
    }

    @Override
    protected void adjustEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        // A configured jvm.main.class takes precedence, so the manifest is read only when it is
        // empty.
        if (!StringUtils.hasLength(spec.getJvm().getMainClass())) {
            String mainClass = getMainClass();
            // Null arises when the manifest is absent, unreadable or lacks Main-Class.
            if (mainClass == null) {
                throw new FentatraException("No main class specified for Jar Payload: " +
                        spec.getPayload().getFile().getAbsolutePath() +
                        " => set jvm.main.class or make sure the Jar contains a manifest with a valid Main-Class attribute");
            }

            // An existing FENTATRA_JVM_MAIN_CLASS entry is kept.
            putIfAbsent(envVars, EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(mainClass));
        }
    }

    /**
     * Reads the manifest from the payload each time it is called.
     */
    protected String getMainClass() {
        return ManifestUtils.getMainClass(payload.getManifest());
    }

    @Override
    protected void installCustomJRE() throws IOException {
        payload.installCustomJREInto(ramDisk, "jre");
    }

    @Override
    protected void installNativeBinariesAndLibs() throws IOException {
        payload.installNativeBinariesAndLibsInto(ramDisk, "native");
    }
}
