package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The name of an app: letters, digits, '.', '-' and '_', starting with a letter or digit. It is
 * also part of VM and forwarding rule names.
 */
public final class AppName {
    private final String name;

    private AppName(String name) {
        this.name = name;
    }

    public static boolean validate(String name) {
        return name != null && name.matches("[A-Za-z0-9][A-Za-z0-9._-]*");
    }

    @JsonCreator
    public static AppName of(String name) {
        if (!validate(name)) {
            throw new FentatraException("Invalid app name: " + name + " (use letters, digits, '.', '-' and '_', starting with a letter or digit)");
        }
        return new AppName(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppName && name.equals(((AppName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
