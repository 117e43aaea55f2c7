package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * How an app runs in the cloud environments. Written to JSON and config by its lower-case name.
 */
public enum AppType {
    SINGLE_INSTANCE("single-instance", "Single Instance"),
    LOAD_BALANCED("load-balanced", "Load-Balanced"),
    /**
     * The instance powers off when the launch script returns, instead of rebooting.
     */
    ONE_OFF("one-off", "One-Off");

    private final String name;
    private final String description;

    AppType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Null yields null; any other unknown name throws, listing the choices.
     */
    public static AppType of(String name) {
        if (name == null) {
            return null;
        }
        for (AppType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new FentatraException("Unknown app type: " + name + " (possible choices: " + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    @JsonValue
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
