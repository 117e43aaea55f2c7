package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra push command.
 *
 */
public class PushMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the push command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.push(config);
    }
}
