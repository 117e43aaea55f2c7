/*
 * Wraps the key of an AWS tag, checked by length and first character in of. Equality, hashing and
 * ordering all use the raw string, so keys can serve in hash or sorted collections, and JSON gets
 * the bare string.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The key of an AWS tag put on the app's resources.
 */
public final class AwsTagKey implements Comparable<AwsTagKey> {
    private final String value;

    private AwsTagKey(String value) {
        this.value = value;
    }

    /**
     * Null yields null.
     */
    public static AwsTagKey of(String value) {
        if (value == null) {
            return null;
        }
        // The first character must not be whitespace and at most 127 more may follow, so 1 to 128
        // characters in all. Because '.' does not match line terminators, a key containing a
        // newline also throws.
        if (!value.matches("[^\\s].{0,127}")) {
            throw new FentatraException("Invalid tag key (1 to 128 characters, not starting with a space): " + value);
        }
        return new AwsTagKey(value);
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(AwsTagKey o) {
        // Raw String order, consistent with equals, so a sorted set never treats two different
        // keys as one.
        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AwsTagKey && value.equals(((AwsTagKey) o).value);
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
