/*
 * Revel variant of the generic builder that fills in ports from the payload's app.conf before the
 * generic spec adjustment runs. Ports already named in the spec are kept, and only names the spec
 * lacks are added from the parsed config.
 */
package com.fentatra.generator.builder.ramdisk.generic.go.revel;

import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.generic.GenericRamDiskBuilder;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Revel RamDisk builder.
 *
 */
public class RevelRamDiskBuilder extends GenericRamDiskBuilder<RevelPayload> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RevelRamDiskBuilder.class);

    public RevelRamDiskBuilder(CertificateManager certificateManager, Inventory inventory, ImageSpecImpl spec, Collection<Component> virtualDiskComponents) {
        super(certificateManager, inventory, spec, virtualDiskComponents);
    }

    @Override protected void doAdjustSpecBasedOnConfig() {
        String appConf = payload.getAppConf();
        // The inherited messagesDisplayed flag gates every debug line in this method.
        if(appConf != null && !messagesDisplayed) {
            LOGGER.debug("Found app.conf");
        }

        // A null app.conf still reaches RevelConfig, which then yields no ports, so the loop below
        // does nothing.
        RevelConfig config = new RevelConfig(appConf);
        for(Map.Entry<PortName, Port> entry : config.getPorts().entrySet()) {
            // The spec's own entry takes precedence; for example, an HTTP port set in the spec is
            // never replaced by the one from app.conf.
            if(!spec.getPorts().containsKey(entry.getKey())) {
                spec.getPorts().put(entry.getKey(), entry.getValue());

                if (!messagesDisplayed) {
                    LOGGER.debug("Auto-configured " + entry.getKey().getName() + " port to " + entry.getValue());
                }
            }
        }

        // Runs after the merge, so the superclass step works on a spec that already holds the
        // auto-configured ports.
        super.doAdjustSpecBasedOnConfig();
    }
}
