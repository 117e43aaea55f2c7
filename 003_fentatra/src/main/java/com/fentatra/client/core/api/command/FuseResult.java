/*
 * Immutable wrapper around one image result, stored as given in the constructor.
 */
package com.fentatra.client.core.api.command;

public class FuseResult {
    private final ImageResult image;

    public FuseResult(ImageResult image) {
        this.image = image;
    }

    public ImageResult getImage() {
        return image;
    }
}
