/*
 * Builds a ramdisk for generic Linux x64 payloads, plain or tar.gz, through the payload, ramDisk
 * and spec fields inherited from RamDiskBuilder. The payload is installed under "app". Bundled
 * self-signed PEM files are added when the spec asks for ACM TLS. The launch script is rendered
 * from a template with the start directory and a command that the spec can override. The type
 * parameter lets subclasses such as the Revel builder work with a narrower payload type.
 */
package com.fentatra.generator.builder.ramdisk.generic;

import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.RamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Generic RamDisk builder (for running payloads on generic Linux x64 environment - possibly tarred or untarred).
 *
 */
public class GenericRamDiskBuilder<P extends GenericPayload> extends RamDiskBuilder<P> {
    /**
     * Sets up the generic builder.
     *
     * @param certificateManager certificate manager
     * @param inventory payload inventory
     * @param spec image spec
     * @param virtualDiskComponents virtual disk components
     */
    public GenericRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);
    }

    @Override protected String getStartDir() { return "/app"; }
    /**
     * Under ACM TLS, the bundled self-signed certificate and key are copied from classpath
     * resources into app-config, beside the installed app.
     */
    @Override protected void installPayloadWithDependencies() throws IOException { payload.installInto(ramDisk, "app"); if (spec.getTlsType() == TlsType.ACM) { ramDisk.createFile("app-config/fentatra-selfsigned-cert.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-cert.pem")); ramDisk.createFile("app-config/fentatra-selfsigned-key.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-key.pem")); } }
    /**
     * The template receives the start directory "/app", the command prefixed with "./" so it runs
     * from that directory, and the caller's prefix.
     */
    @Override protected String createLaunchScript(String prefix, Map<EnvVarName, EnvVarValue> envVars) { return Template.process("generator/launch-generic.template", getStartDir(), "./" + getCmd(), prefix); }

    /**
     * A cmd set in the spec wins; otherwise the payload supplies one. With no spec cmd, an ELF
     * payload named "server" launches as "./server".
     */
    private String getCmd() { return spec.getCmd() == null? payload.getCmd() : spec.getCmd(); }
}
