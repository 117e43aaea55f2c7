package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.client.core.api.command.FuseResult;
import com.fentatra.generator.config.FentatraConfig;

import org.apache.maven.plugins.annotations.Mojo;

/**
 * Invokes the Fentatra fuse command and exposes the resulting image as the fentatra.image Maven property.
 *
 */
@Mojo(name = "fuse")
public class FuseMojo extends AbstractFentatraMojo {
    /**
     * Runs fuse and publishes the image coordinates for later goals.
     */
    @Override
    protected void doExecute(Fentatra fentatra, FentatraConfig config) throws Exception {
        FuseResult fuseResult = fentatra.fuse(config);
        // Overwrites any existing fentatra.image, so later goals see this image.
        defineMavenProperty("fentatra.image", fuseResult.getImage().getCoordinates(), false);
    }
}
