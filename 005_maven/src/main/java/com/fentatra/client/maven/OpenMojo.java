package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra open command.
 *
 */
public class OpenMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the open command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.open(config);
    }
}
