package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How long, in seconds, the healthcheck waits for the payload to answer. Written to JSON as a
 * number.
 */
public final class HealthcheckTimeout {
    private final int value;

    private HealthcheckTimeout(int value) {
        this.value = value;
    }

    /**
     * Null yields null; anything but a positive whole number throws.
     */
    @JsonCreator
    public static HealthcheckTimeout of(String seconds) {
        if (seconds == null) {
            return null;
        }
        String text = seconds.trim();
        if (!text.matches("[0-9]{1,9}") || Integer.parseInt(text) == 0) {
            throw new FentatraException("Invalid healthcheck timeout: " + seconds + " (expected a number of seconds greater than 0)");
        }
        return new HealthcheckTimeout(Integer.parseInt(text));
    }

    @JsonValue
    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HealthcheckTimeout && value == ((HealthcheckTimeout) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "" + value;
    }
}
