/*
 * Payload that can name its node command and give its parsed package.json settings.
 */
package com.fentatra.generator.builder.ramdisk.nodejs;

import com.fentatra.generator.builder.ramdisk.RamDiskPayload;

public interface NodeJsPayload extends RamDiskPayload {
    String getNodeExecutable();

    NodeJsConfig getNodeJsConfig();
}
