/*
 * Generates tarball applications after merging the ports declared in the payload's app.conf into
 * the config, then hands over to the base check. A port name that is already configured keeps its
 * value, so app.conf only fills the gaps. The debug messages are muted once initialized is set.
 */
package com.fentatra.generator.app.tarball;

import com.fentatra.base.port.PortName;
import com.fentatra.generator.build.context.GeneratorContext;
import com.fentatra.generator.app.AppGenerator;
import com.fentatra.generator.component.Component;
import com.fentatra.generator.component.ComponentFactory;
import com.fentatra.generator.image.PropertiesConfig;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguredAppGenerator extends AppGenerator<TarballPayload> {

    private static final Logger logger = LoggerFactory.getLogger(ConfiguredAppGenerator.class);

    public ConfiguredAppGenerator(GeneratorContext context, ComponentFactory factory, PropertiesConfig config, Collection<Component> components) {
        super(context, factory, config, components);
    }

    @Override
    protected final void checkConfig() {
        String appConf = payload.readAppConf();
        if (appConf != null && !this.initialized) {
            logger.debug("Found app.conf");
        }

        // AppConf is constructed even when readAppConf returned null because no app.conf was
        // found.
        AppConf conf = new AppConf(appConf);
        for (Map.Entry<PortName, Integer> e : conf.ports.entrySet()) {
            // e.g. if config already maps a port name to one value and app.conf gives another, the
            // config value stays; names missing from config are added.
            if (!config.ports.containsKey(e.getKey())) {
                config.ports.put(e.getKey(), e.getValue());
                if (!this.initialized) {
                    logger.debug("Auto-configured " + e.getKey().getName() + " port to " + e.getValue());
                }
            }
        }

        // The ports are merged before super.checkConfig so that the base check sees them.
        super.checkConfig();
    }

}
