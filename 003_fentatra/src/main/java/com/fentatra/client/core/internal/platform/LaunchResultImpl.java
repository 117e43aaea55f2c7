/*
 * Holds the list of launched instances given to its constructor and returns that same list
 * reference, with no copy or wrapping.
 */
package com.fentatra.client.core.internal.platform;

import java.util.List;

public class LaunchResultImpl implements LaunchResult {

    private final List<Instance> instances;

    public LaunchResultImpl(List<Instance> instances) {
        this.instances = instances;
    }

    @Override
    public List<Instance> getInstances() {
        return instances;
    }
}
