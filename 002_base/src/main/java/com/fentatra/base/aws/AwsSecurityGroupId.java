/*
 * Wraps a security group id that of validates once, so every holder sees a well-formed value; the
 * string goes to JSON unchanged and toString returns it.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The id of an AWS security group, e.g. sg-0123abcd.
 */
public final class AwsSecurityGroupId {
    private final String value;

    private AwsSecurityGroupId(String value) {
        this.value = value;
    }

    /**
     * Null yields null.
     */
    public static AwsSecurityGroupId of(String value) {
        if (value == null) {
            return null;
        }
        // At least one lower-case hex digit must follow sg-: sg-0123abcd passes, while sg- and
        // sg-0123ABCD throw.
        if (!value.matches("sg-[0-9a-f]+")) {
            throw new FentatraException("Invalid security group id (expected sg-<hex digits>): " + value);
        }
        return new AwsSecurityGroupId(value);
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
