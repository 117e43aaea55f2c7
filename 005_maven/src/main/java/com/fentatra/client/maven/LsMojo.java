package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra ls command.
 *
 */
public class LsMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the ls command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.ls(config);
    }
}
