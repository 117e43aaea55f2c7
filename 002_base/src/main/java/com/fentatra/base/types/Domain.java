/*
 * Validates text as a domain name and wraps it, with AUTO standing for "auto"; Jackson writes the
 * bare text.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The domain an app is served under; AUTO lets the Console choose.
 */
public final class Domain {
    public static final Domain AUTO = new Domain("auto");

    private final String domain;

    private Domain(String domain) {
        this.domain = domain;
    }

    /**
     * Null yields null; "auto" yields AUTO.
     */
    public static Domain of(String domain) {
        if (domain == null) {
            return null;
        }
        // Checked before the pattern, which "auto" would fail for lacking a dot.
        if (AUTO.domain.equals(domain)) {
            return AUTO;
        }
        // Two or more dot-joined labels of ASCII letters, digits and '-': "example.com" passes,
        // "localhost" and "example.com." throw.
        if (!domain.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")) {
            throw new FentatraException("Invalid domain: " + domain + " (expected a domain name such as example.com, or auto)");
        }
        return new Domain(domain);
    }

    @JsonValue
    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return domain;
    }
}
