package com.fentatra.base.metadata;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads Image manifests.
 */
public class MetadataReader {
    private MetadataReader() {
    }

    /**
     * Parses a manifest, ignoring unknown properties. A missing owner, name or version is taken from fallback.
     *
     * @throws FentatraException with the parse error as its cause.
     */
    public static ImageMetadata toMetadata(ImageCoordinates fallback, String manifestJson) {
        ImageMetadata metadata;
        try {
            metadata = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(manifestJson, ImageMetadata.class);
        } catch (IOException e) {
            throw new FentatraException("Unable to read Image metadata (" + e.getMessage() + ")", e);
        }
        if (metadata.owner == null) {
            metadata.owner = fallback.getOwner();
        }
        if (metadata.name == null) {
            metadata.name = fallback.getName();
        }
        if (metadata.version == null) {
            metadata.version = fallback.getVersion();
        }
        return metadata;
    }
}
