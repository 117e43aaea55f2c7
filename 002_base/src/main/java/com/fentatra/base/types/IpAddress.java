/*
 * Validates dotted IPv4 text and wraps the trimmed form, with AUTO for "auto"; equality and
 * hashing use that text.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An IPv4 address in dotted form; AUTO lets the Console allocate one.
 */
public final class IpAddress {
    public static final IpAddress AUTO = new IpAddress("auto");
    public static final IpAddress LOCALHOST = new IpAddress("127.0.0.1");

    private final String ipAddress;

    private IpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Null yields null; surrounding whitespace is dropped; "auto" yields AUTO.
     */
    public static IpAddress of(String ipAddress) {
        if (ipAddress == null) {
            return null;
        }
        String text = ipAddress.trim();
        // Compared after trimming, so " auto " yields AUTO.
        if (AUTO.ipAddress.equals(text)) {
            return AUTO;
        }
        if (!text.matches("(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])){3}")) {
            // The message shows the input untrimmed.
            throw new FentatraException("Invalid IP address: " + ipAddress + " (expected an IPv4 address such as 10.0.0.1, or auto)");
        }
        return new IpAddress(text);
    }

    @JsonValue
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && ipAddress.equals(((IpAddress) o).ipAddress);
    }

    @Override
    public int hashCode() {
        return ipAddress.hashCode();
    }

    @Override
    public String toString() {
        return ipAddress;
    }
}
