/*
 * Maven goal pull: the inherited execute() prepares the client and merged config, and this passes
 * them to the pull command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra pull command.
 *
 */
@Mojo(name = "pull")
public class PullMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.pull(config);
    }
}
