package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The environment an app runs in. of() returns the DEV and PROD constants for their names, so
 * they may be compared with ==.
 */
public final class EnvName {
    public static final EnvName DEV = new EnvName("dev");
    public static final EnvName PROD = new EnvName("prod");

    private final String name;

    private EnvName(String name) {
        this.name = name;
    }

    /**
     * Null yields null. Names are lower-case letters, digits and '-'.
     */
    public static EnvName of(String name) {
        if (name == null) {
            return null;
        }
        if (DEV.name.equals(name)) {
            return DEV;
        }
        if (PROD.name.equals(name)) {
            return PROD;
        }
        if (!name.matches("[a-z][a-z0-9-]*")) {
            throw new FentatraException("Invalid environment name: " + name + " (use lower-case letters, digits and '-', e.g. dev, test or prod)");
        }
        return new EnvName(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnvName && name.equals(((EnvName) o).name);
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
