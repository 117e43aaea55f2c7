/*
 * Wraps a CPU count of at least 1. Jackson builds it from a bare JSON number through of(int) and
 * writes it through getValue. of(String) parses config text, trimmed, into the same checked value.
 */
package com.fentatra.generator.config;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Number of virtual CPUs of an instance. Serialises as a plain JSON number.
 */
public final class CpuCount {
    private final int value;

    private CpuCount(int value) {
        // Every factory goes through this constructor, so no CpuCount holds 0 or a negative
        // number.
        if (value < 1) {
            throw new FentatraException("Invalid cpus: " + value + " => must be at least 1");
        }
        this.value = value;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static CpuCount of(int value) {
        return new CpuCount(value);
    }

    public static CpuCount of(String value) {
        // Null stands for an absent key and gives null, so the property stays unset.
        if (value == null) {
            return null;
        }
        try {
            // Parsing " 2 " gives 2. Parsing "two" raises a FentatraException. "0" parses but is
            // then rejected by the constructor.
            return of(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            throw new FentatraException("Invalid cpus: " + value + " => must be a number");
        }
    }

    @JsonValue
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
