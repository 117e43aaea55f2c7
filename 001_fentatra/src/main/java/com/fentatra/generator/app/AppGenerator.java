/*
 * Builds the boot image for a generic application. The payload goes under the app data directory,
 * and self-signed certificate and key files are added when the TLS type is ACM. The launch script
 * runs either the configured command or the payload's start script from that directory. Each
 * method is an override that the InitrdBuilder base calls, working on the inherited payload,
 * archive and config.
 */
package com.fentatra.generator.app;

import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.build.context.GeneratorContext;
import com.fentatra.generator.initrd.InitrdBuilder;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.PropertiesConfig;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class AppGenerator<P extends AppPayload> extends InitrdBuilder<P> {

    public AppGenerator(GeneratorContext context, ComponentFactory factory, PropertiesConfig config, Collection<Component> components) {
        super(context, factory, config, components);
    }

    @Override
    protected final String getDataDirectory() {
        return "/app";
    }

    @Override
    protected final void writeCustomFiles() throws IOException {
        String dataPath = "app";
        // The payload is written under the relative archive path "app", which matches the "/app"
        // data directory that the launch script uses.
        payload.writeTo(archive, dataPath);

        if (config.tlsType == TlsType.ACM) {
            archive.addFile("app-config/fentatra-selfsigned-cert.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-cert.pem"));
            archive.addFile("app-config/fentatra-selfsigned-key.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-key.pem"));
        }
    }

    @Override
    protected final String buildLaunchScript(String firstBootSql, Map<EnvVarName, EnvVarValue> env) {
        // A configured command takes precedence over the payload's start script; e.g. with no cmd
        // and a start script named "server", the template receives "./server" together with
        // "/app".
        String cmd = config.getCmd() == null ? payload.getStartScriptName() : config.getCmd();
        return Template.process("generator/launch-generic.template", getDataDirectory(), "./" + cmd, firstBootSql);
    }

}
