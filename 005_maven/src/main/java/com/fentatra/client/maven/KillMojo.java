/*
 * Maven goal kill: the inherited execute() prepares the client and merged config, and this passes
 * them to the kill command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra kill command.
 *
 */
@Mojo(name = "kill")
public class KillMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.kill(config);
    }
}
