/*
 * Maven goal logs: the inherited execute() prepares the client and merged config, and this passes
 * them to the logs command.
 */
package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra logs command.
 *
 */
@Mojo(name = "logs")
public class LogsMojo extends AbstractFentatraMojo {
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        fentatra.logs(config);
    }
}
