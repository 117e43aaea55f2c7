package com.fentatra.generator.payload;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Version;

import java.io.File;

/**
 * The application an image is fused from.
 */
public interface Payload {
    String getName();

    PayloadType getType();

    File getFile();

    int getChecksum();

    long size();

    /**
     * The version the payload names, else a fresh fallback version when fallback is set, else null.
     */
    Version extractVersion(boolean fallback);

    AppName extractAppName();
}
