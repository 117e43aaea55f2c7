/*
 * Maven goal scale: the inherited execute() prepares the client and merged config, and this passes
 * them to the scale command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra scale command.
 *
 */
@Mojo(name = "scale")
public class ScaleMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.scale(config);
    }
}
