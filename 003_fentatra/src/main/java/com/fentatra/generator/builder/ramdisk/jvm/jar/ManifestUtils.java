/*
 * Extracts the JAR manifest and reads named attributes from its main section, returning null
 * instead of failing.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar;

import com.fentatra.base.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestUtils {
    private ManifestUtils() {
    }

    public static byte[] extractManifest(byte[] bytes) {
        return ZipUtils.unzipSingleEntryToByteArray(bytes, "META-INF/MANIFEST.MF");
    }

    public static String getMainClass(byte[] manifestBytes) {
        return getAttributeFromJarManifest(manifestBytes, Attributes.Name.MAIN_CLASS.toString());
    }

    public static String getImplementationTitle(byte[] manifestBytes) {
        return getAttributeFromJarManifest(manifestBytes, Attributes.Name.IMPLEMENTATION_TITLE.toString());
    }

    public static String getAttributeFromJarManifest(byte[] manifestBytes, String attributeName) {
        // A missing manifest yields null rather than an exception.
        if (manifestBytes == null) {
            return null;
        }
        try {
            // Only main attributes are read; an absent attribute and a parse IOException both give
            // null, so callers cannot tell them apart.
            return new Manifest(new ByteArrayInputStream(manifestBytes)).getMainAttributes().getValue(attributeName);
        } catch (IOException e) {
            return null;
        }
    }
}
