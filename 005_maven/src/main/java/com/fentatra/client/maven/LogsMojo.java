package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * Invokes the Fentatra logs command.
 *
 */
public class LogsMojo extends AbstractFentatraMojo {
    /**
     * Passes the merged configuration straight to the logs command.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        fentatra.logs(config);
    }
}
