package com.fentatra.client.maven;

import com.fentatra.client.core.Fentatra;
import com.fentatra.client.core.api.command.FuseResult;

import java.util.Map;

/**
 * Invokes the Fentatra fuse command and exposes the resulting image as the fentatra.image Maven property.
 *
 */
public class FuseMojo extends AbstractFentatraMojo {
    /**
     * Runs fuse and publishes the image coordinates for later goals.
     */
    @Override
    protected void doExecute(Fentatra fentatra, Map<String, String> config) throws Exception {
        FuseResult fuseResult = fentatra.fuse(config);
        // Overwrites any existing fentatra.image, so later goals see this image.
        defineMavenProperty("fentatra.image", fuseResult.getImage().getCoordinates(), false);
    }
}
