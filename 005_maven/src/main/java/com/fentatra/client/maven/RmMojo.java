/*
 * Maven goal rm: the inherited execute() prepares the client and merged config, and this passes
 * them to the rm command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra rm command.
 *
 */
@Mojo(name = "rm")
public class RmMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.rm(config);
    }
}
