/*
 * Holds an owner's text exactly as given, with no validation or trimming. Equality and hashing use
 * the text, and Jackson reads and writes it as a bare string.
 */
package com.fentatra.base.coordinates;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The account that owns apps and images: the first part of owner/name:version.
 */
public final class Owner {
    private final String owner;

    @JsonCreator
    public Owner(String owner) {
        this.owner = owner;
    }

    @JsonValue
    public String getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Owner && owner.equals(((Owner) o).owner);
    }

    @Override
    public int hashCode() {
        return owner.hashCode();
    }

    @Override
    public String toString() {
        return owner;
    }
}
