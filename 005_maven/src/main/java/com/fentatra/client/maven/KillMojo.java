package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra kill command.
 *
 */
public class KillMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the kill command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.kill(config);
    }
}
