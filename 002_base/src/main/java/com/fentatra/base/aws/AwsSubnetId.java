/*
 * Wraps a subnet id that of validates, and gives it value semantics: equality, hashing and
 * ordering all go by the string. Ids can therefore key hash maps or sorted sets, and JSON gets the
 * bare string.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The id of an AWS subnet, e.g. subnet-0123abcd.
 */
public final class AwsSubnetId implements Comparable<AwsSubnetId> {
    private final String value;

    private AwsSubnetId(String value) {
        this.value = value;
    }

    /**
     * Null yields null.
     */
    public static AwsSubnetId of(String value) {
        if (value == null) {
            return null;
        }
        // The hex must be lower case and non-empty: subnet-0a1b passes, while subnet- and
        // subnet-0A1B throw.
        if (!value.matches("subnet-[0-9a-f]+")) {
            throw new FentatraException("Invalid subnet id (expected subnet-<hex digits>): " + value);
        }
        return new AwsSubnetId(value);
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(AwsSubnetId o) {
        // Plain String order, so subnet-0b sorts after subnet-0a, but subnet-10 sorts before
        // subnet-9.
        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AwsSubnetId && value.equals(((AwsSubnetId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
