package com.fentatra.generator.builder.ramdisk.generic.go.revel;

import com.fentatra.generator.builder.ramdisk.generic.go.GoPayload;

/**
 * Represents Revel payload.
 *
 */
public interface RevelPayload extends GoPayload {
    /**
     * @return contents of conf/app.conf, or null if not found.
     */
    String getAppConf();
}
