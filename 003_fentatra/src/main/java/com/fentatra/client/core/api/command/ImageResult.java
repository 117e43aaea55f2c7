/*
 * Immutable value holding one coordinates string, passed in through the constructor and never
 * changed.
 */
package com.fentatra.client.core.api.command;

public class ImageResult {
    private final String coordinates;

    public ImageResult(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getCoordinates() {
        return coordinates;
    }
}
