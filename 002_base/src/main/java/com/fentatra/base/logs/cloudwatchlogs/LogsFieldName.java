package com.fentatra.base.logs.cloudwatchlogs;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;

import java.util.Arrays;

/**
 * The fields log events can be filtered on (config keys logs.filter.&lt;name&gt;). IMAGE and INSTANCE are also
 * the names of the fields in each event's JSON message.
 */
public enum LogsFieldName {
    APP("app"),
    IMAGE("image"),
    INSTANCE("instance");

    private final String name;

    LogsFieldName(String name) {
        this.name = name;
    }

    public static LogsFieldName fromFilterName(String name) {
        for (LogsFieldName field : values()) {
            if (field.name.equals(name)) {
                return field;
            }
        }
        throw new FentatraException("Unknown logs filter: " + name + " (possible choices: " + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
