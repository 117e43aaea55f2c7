/*
 * Maven goal create: the inherited execute() builds the merged configuration and client, then
 * hands that config to the client's create command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra create command.
 *
 */
@Mojo(name = "create")
public class CreateMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.create(config);
    }
}
