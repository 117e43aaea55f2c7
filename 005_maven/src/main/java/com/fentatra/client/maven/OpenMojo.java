/*
 * Maven goal open: the inherited execute() prepares the client and merged config, and this passes
 * them to the open command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra open command.
 *
 */
@Mojo(name = "open")
public class OpenMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.open(config);
    }
}
