package com.fentatra.base.util;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Generates ids of the form {@code <prefix>-<lower-case hex>}, safe in file and VM names.
 */
public class IdUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private IdUtils() {
    }

    /**
     * @return prefix, a dash and 32 random hex digits (a random UUID), e.g. for image ids.
     */
    public static String generateGloballyUniqueId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @return prefix, a dash and 8 random hex digits, e.g. "vb-0a1b2c3d" for a local VM (11 chars).
     */
    public static String generateLocallyUniqueId(String prefix) {
        return prefix + "-" + String.format("%08x", RANDOM.nextInt());
    }
}
