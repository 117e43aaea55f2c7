package com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard;

import com.fentatra.generator.builder.ramdisk.jvm.jar.JarPayload;

public interface DropwizardPayload extends JarPayload {
    /**
     * Raw bytes of fentatra.yml at the payload root; null makes the builder fall back to a bundled
     * default.
     */
    byte[] getFentatraYml();
}
