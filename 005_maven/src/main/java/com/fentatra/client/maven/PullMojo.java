package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra pull command.
 *
 */
public class PullMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the pull command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.pull(config);
    }
}
