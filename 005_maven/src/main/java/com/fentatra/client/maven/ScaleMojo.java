package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra scale command.
 *
 */
public class ScaleMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the scale command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.scale(config);
    }
}
