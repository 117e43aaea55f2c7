/*
 * Maven goal push: the inherited execute() prepares the client and merged config, and this passes
 * them to the push command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra push command.
 *
 */
@Mojo(name = "push")
public class PushMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.push(config);
    }
}
