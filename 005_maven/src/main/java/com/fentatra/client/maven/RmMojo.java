package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra rm command.
 *
 */
public class RmMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the rm command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.rm(config);
    }
}
