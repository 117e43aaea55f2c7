/*
 * Maven goal ls: the inherited execute() prepares the client and merged config, and this passes
 * them to the ls command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra ls command.
 *
 */
@Mojo(name = "ls")
public class LsMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.ls(config);
    }
}
