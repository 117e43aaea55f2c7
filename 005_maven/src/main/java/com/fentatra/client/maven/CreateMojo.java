package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra create command.
 *
 */
public class CreateMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the create command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.create(config);
    }
}
