package com.fentatra.generator.builder.ramdisk.generic;

import com.fentatra.generator.builder.ramdisk.RamDiskPayload;

/**
 * Represents a payload running on a generic Linux x64 environment.
 *
 */
public interface GenericPayload extends RamDiskPayload {
    /**
     * The startup command/executable name used to start this payload when the spec doesn't set a cmd.
     *
     * @return name of the binary file or script that will be used to run this kind of package.
     */
    String getCmd();
}
