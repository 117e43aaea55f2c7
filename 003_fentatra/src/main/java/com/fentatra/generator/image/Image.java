package com.fentatra.generator.image;

import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.types.Version;
import com.fentatra.generator.image.spec.ImageSpec;
import com.fentatra.generator.inventory.Component;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A fused image, ordered by coordinates.
 */
public interface Image extends ImageSpec, Comparable<Image> {
    ImageMetadata getMetadata();

    String getId();

    Version getFentatraVersion();

    /**
     * The uncompressed raw disk; the caller closes it.
     */
    InputStream getDiskImage();

    byte[] getSignature();

    File getFile();

    Map<String, Object> getManifest();

    void rm();

    long getSize();

    Date getGeneratedUtc();

    /**
     * Whether this image is what the spec with these components would fuse.
     */
    boolean matches(String owner, ImageSpec spec, List<Component> components);
}
