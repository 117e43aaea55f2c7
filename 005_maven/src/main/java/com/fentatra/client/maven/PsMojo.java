/*
 * Maven goal ps: the inherited execute() prepares the client and merged config, and this passes
 * them to the ps command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra ps command.
 *
 */
@Mojo(name = "ps")
public class PsMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.ps(config);
    }
}
