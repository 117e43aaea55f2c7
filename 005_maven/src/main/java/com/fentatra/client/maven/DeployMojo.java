package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;

import java.util.Map;

/**
 * --- DEPRECATED --- this MOJO will be removed in Fentatra Maven Plugin 1.3.
 * => use 'fentatra:run' with env=prod instead!
 *
 */
public class DeployMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        // Runs "run" with env forced to prod.
        getLog().warn("fentatra:deploy is deprecated. Use run with env=prod instead. Will be removed in Fentatra Maven Plugin 1.3.");

        // Overrides any env from files, parameters or properties.
        config.put("env", "prod");
        fentatra.run(config);
    }
}
