package com.fentatra.base.enums;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Where an image can run: the two local hypervisors and the cloud.
 */
public enum PlatformType {
    VIRTUALBOX("virtualbox"),
    HYPERV("hyperv"),
    AWS("aws");

    private final String name;

    PlatformType(String name) {
        this.name = name;
    }

    /**
     * Also the name of the platform's work folder.
     */
    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
