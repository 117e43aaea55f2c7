package com.fentatra.generator.builder.ramdisk.generic.go;

import com.fentatra.generator.builder.ramdisk.generic.GenericPayload;

/**
 * Go payload interface.
 *
 */
public interface GoPayload extends GenericPayload {
}
