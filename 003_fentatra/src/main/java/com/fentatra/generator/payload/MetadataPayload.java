package com.fentatra.generator.payload;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Version;

import java.io.File;

/**
 * The payload as recorded in an image's metadata. Equal to any payload with the same name, type
 * and checksum, which is how an existing image is matched against a new spec.
 */
public class MetadataPayload implements Payload {
    private final ImageMetadata.PayloadMetadata payload;

    public MetadataPayload(ImageMetadata.PayloadMetadata payload) {
        this.payload = payload;
    }

    @Override
    public String getName() {
        return payload.name;
    }

    @Override
    public PayloadType getType() {
        return payload.type;
    }

    /**
     * Only live images record their payload's location.
     */
    @Override
    public File getFile() {
        return payload.file == null ? null : new File(payload.file);
    }

    @Override
    public int getChecksum() {
        return payload.checksum;
    }

    @Override
    public long size() {
        throw new UnsupportedOperationException("The size of a fused payload is not recorded");
    }

    @Override
    public Version extractVersion(boolean fallback) {
        throw new UnsupportedOperationException("Only a payload file names its version");
    }

    @Override
    public AppName extractAppName() {
        throw new UnsupportedOperationException("Only a payload file names its app");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Payload)) {
            return false;
        }
        Payload that = (Payload) o;
        return getName().equals(that.getName()) && getType() == that.getType() && getChecksum() == that.getChecksum();
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
