/*
 * Wraps a target group name. The text auto always yields the shared AUTO instance, so callers can
 * test for it with ==; any other name must pass the naming pattern in of.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The name of an AWS target group; AUTO lets the Console create one.
 */
public final class AwsTargetGroupName {
    public static final AwsTargetGroupName AUTO = new AwsTargetGroupName("auto");

    private final String name;

    private AwsTargetGroupName(String name) {
        this.name = name;
    }

    /**
     * Null yields null; "auto" yields AUTO.
     */
    public static AwsTargetGroupName of(String name) {
        if (name == null) {
            return null;
        }
        if (AUTO.name.equals(name)) {
            return AUTO;
        }
        // Allows 1 to 32 ASCII letters, digits or hyphens, so an empty name throws. The text auto
        // was handled above and never reaches this check.
        if (!name.matches("[A-Za-z0-9-]{1,32}")) {
            throw new FentatraException("Invalid target group name: " + name + " (up to 32 letters, digits and '-', or auto)");
        }
        return new AwsTargetGroupName(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
