package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra inventory command.
 * !!! DEPRECATED !!! - will be removed in Fentatra Maven Plugin 1.3 => use fentatra:inventory instead.
 *
 */
@Mojo(name = "versions")
public class VersionsMojo extends AbstractFentatraMojo {
    /**
     * Same as the inventory goal, apart from the deprecation warning.
     */
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        getLog().warn("WARNING: fentatra:versions is deprecated and will be removed in Fentatra Maven Plugin 1.3 -> use fentatra:inventory instead");
        // Uses the same merged config as fentatra:inventory.
        fentatra.inventory(config);
    }
}
