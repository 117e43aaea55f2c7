/*
 * Wraps an instance's memory in MB, at least 1. Jackson reads it from a bare JSON number through
 * of(long) and writes it through getValue. of(String) parses trimmed config text through the same
 * check.
 */
package com.fentatra.generator.config;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Memory of an instance in MB. Serialises as a plain JSON number.
 */
public final class RamMB {
    private final long value;

    private RamMB(long value) {
        // Each factory passes through here, so 0 and negative values never produce a RamMB.
        if (value < 1) {
            throw new FentatraException("Invalid ram (MB): " + value + " => must be at least 1");
        }
        this.value = value;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static RamMB of(long mb) {
        return new RamMB(mb);
    }

    public static RamMB of(String mb) {
        // An absent key gives null and leaves the property unset.
        if (mb == null) {
            return null;
        }
        try {
            // Long parsing accepts values above the int range. " 512 " gives 512, while "512MB"
            // fails as not a number.
            return of(Long.parseLong(mb.trim()));
        } catch (NumberFormatException e) {
            throw new FentatraException("Invalid ram (MB): " + mb + " => must be a number");
        }
    }

    @JsonValue
    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
