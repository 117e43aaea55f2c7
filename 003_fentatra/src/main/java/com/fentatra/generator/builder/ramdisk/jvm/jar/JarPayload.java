/*
 * Adds the JAR-specific hooks (manifest, class path, custom JRE and native installs) that the JAR
 * ram-disk builder calls on top of the JVM payload contract.
 */
package com.fentatra.generator.builder.ramdisk.jvm.jar;

import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.builder.ramdisk.jvm.JvmPayload;

import java.io.IOException;

public interface JarPayload extends JvmPayload {
    byte[] getManifest();

    String getClassPath();

    void installCustomJREInto(RamDisk ramDisk, String baseDir) throws IOException;

    void installNativeBinariesAndLibsInto(RamDisk ramDisk, String nativeDirectory) throws IOException;
}
