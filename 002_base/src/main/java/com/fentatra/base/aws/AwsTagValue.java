/*
 * Wraps a tag value of at most 256 characters. Unlike the key, it may be empty, and it defines no
 * equality, so two instances with the same text are not equal.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The value of an AWS tag.
 */
public final class AwsTagValue {
    private final String value;

    private AwsTagValue(String value) {
        this.value = value;
    }

    /**
     * Null yields null.
     */
    public static AwsTagValue of(String value) {
        if (value == null) {
            return null;
        }
        // An empty string passes; a value containing a line break fails, because '.' does not
        // match line terminators.
        if (!value.matches(".{0,256}")) {
            throw new FentatraException("Invalid tag value (up to 256 characters): " + value);
        }
        return new AwsTagValue(value);
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
