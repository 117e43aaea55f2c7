/*
 * Maven goal inventory: after the inherited execute() merges the configuration, this runs the
 * client's inventory command, the same call the deprecated versions goal makes.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra inventory command.
 *
 */
@Mojo(name = "inventory")
public class InventoryMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.inventory(config);
    }
}
