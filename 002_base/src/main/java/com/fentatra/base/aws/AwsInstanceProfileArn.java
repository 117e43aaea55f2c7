/*
 * Wraps an IAM instance profile ARN that of checks against a pattern when it is created, so every
 * instance holds a well-formed value; Jackson writes it as the bare string through getValue.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The ARN of an AWS IAM instance profile, e.g. arn:aws:iam::123456789012:instance-profile/name.
 */
public final class AwsInstanceProfileArn {
    private final String value;

    private AwsInstanceProfileArn(String value) {
        this.value = value;
    }

    /**
     * Null yields null.
     */
    public static AwsInstanceProfileArn of(String value) {
        if (value == null) {
            return null;
        }
        // The partition part may carry a suffix such as aws-cn, the account must be exactly 12
        // digits, and the profile name is any non-empty run without whitespace; matches needs the
        // whole string to fit.
        if (!value.matches("arn:aws[a-z-]*:iam::[0-9]{12}:instance-profile/\\S+")) {
            throw new FentatraException("Invalid instance profile ARN (expected arn:aws:iam::<account>:instance-profile/<name>): " + value);
        }
        return new AwsInstanceProfileArn(value);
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
