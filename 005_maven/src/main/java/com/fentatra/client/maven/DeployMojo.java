package com.fentatra.client.maven;

import com.fentatra.base.types.EnvName;
import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * --- DEPRECATED --- this MOJO will be removed in Fentatra Maven Plugin 1.3.
 * => use 'fentatra:run' with env=prod instead!
 *
 */
@Mojo(name = "deploy")
public class DeployMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        // Runs "run" with env forced to prod.
        getLog().warn("fentatra:deploy is deprecated. Use run with env=prod instead. Will be removed in Fentatra Maven Plugin 1.3.");

        // Overrides any env from files, parameters or properties.
        config.env.set(EnvName.PROD);
        fentatra.run(config);
    }
}
