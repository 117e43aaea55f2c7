package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The path part of a URL, always starting with '/'; it is appended to a base URL as is.
 */
public final class Path {
    private final String path;

    private Path(String path) {
        this.path = path;
    }

    /**
     * Null yields null.
     */
    @JsonCreator
    public static Path of(String path) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/") || path.matches(".*\\s.*")) {
            throw new FentatraException("Invalid path: " + path + " (must start with / and contain no spaces)");
        }
        return new Path(path);
    }

    @JsonValue
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && path.equals(((Path) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
