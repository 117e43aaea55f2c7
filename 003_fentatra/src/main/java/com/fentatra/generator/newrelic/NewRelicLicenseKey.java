/*
 * Wraps a NewRelic license key that must be 40 to 100 lowercase hex digits, checked once in the
 * constructor, with equality, hash and string form all taken from the key text.
 */
package com.fentatra.generator.newrelic;

import com.fentatra.base.exception.FentatraException;

public final class NewRelicLicenseKey {
    private final String key;

    public NewRelicLicenseKey(final String key) {
        // matches requires the whole string to fit the pattern, so uppercase hex or 39 digits
        // fails. A null key throws NullPointerException here, which of avoids.
        if (!key.matches("[0-9a-f]{40,100}"))
            throw new FentatraException("Invalid NewRelic license key: " + key + " => ensure it is at least 40 chars long and only contains a-f (lowercase) and 0-9");

        this.key = key;
    }

    /**
     * Null for an absent key, so an unset config value stays unset.
     */
    public static NewRelicLicenseKey of(final String keyOrNull) {
        return keyOrNull == null ? null : new NewRelicLicenseKey(keyOrNull);
    }

    public String getLicenseKey() {
        return key;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final NewRelicLicenseKey that = (NewRelicLicenseKey) o;

        return key.equals(that.key);
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }

    @Override
    public final String toString() {
        // Returns the raw key, so printing or logging the object shows it in full.
        return key;
    }
}
