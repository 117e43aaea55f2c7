package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra inventory command.
 *
 */
public class InventoryMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the inventory command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.inventory(config);
    }
}
