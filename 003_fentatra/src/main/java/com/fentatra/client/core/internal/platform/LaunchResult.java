package com.fentatra.client.core.internal.platform;

import java.util.List;

/**
 * Result of launching instances.
 */
public interface LaunchResult {
    /**
     * Return the list of launched instances.
     * @return The list of launched instances.
     */
    List<Instance> getInstances();
}
