package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Where an app's logs go. Written to JSON and config by its lower-case name.
 */
public enum LogsType {
    NONE("none", "None"),
    CLOUDWATCH_LOGS("cloudwatchlogs", "CloudWatch Logs");

    private final String name;
    private final String description;

    LogsType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Config values: null yields null.
     */
    public static LogsType of(String name) {
        return name == null ? null : fromName(name);
    }

    /**
     * Names from the Console: anything unknown, null included, throws.
     */
    public static LogsType fromName(String name) {
        for (LogsType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new FentatraException("Unknown logs type: " + name + " (possible choices: " + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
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
