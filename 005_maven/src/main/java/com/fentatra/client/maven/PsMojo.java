package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra ps command.
 *
 */
public class PsMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the ps command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.ps(config);
    }
}
