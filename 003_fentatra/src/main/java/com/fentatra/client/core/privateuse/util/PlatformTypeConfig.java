/*
 * Maps platform names to constants: of() compares the given name case-sensitively with each
 * constant's stored name, and toString() returns that name.
 */
package com.fentatra.client.core.privateuse.util;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;

import java.util.Arrays;

public enum PlatformTypeConfig {
    AUTO("auto"),
    VIRTUALBOX("virtualbox"),
    HYPERV("hyperv");

    private final String name;

    PlatformTypeConfig(String name) {
        this.name = name;
    }

    public static PlatformTypeConfig of(String name) {
        // A null name gives null rather than an error.
        if (name == null) {
            return null;
        }

        for (PlatformTypeConfig platformTypeConfig : values()) {
            if (name.equals(platformTypeConfig.name)) {
                return platformTypeConfig;
            }
        }

        // Any unmatched name, such as "VirtualBox", fails here, listing the choices as "auto,
        // virtualbox, hyperv" through toString().
        throw new FentatraException("Unknown platform: " + name + " (possible choices: " + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
