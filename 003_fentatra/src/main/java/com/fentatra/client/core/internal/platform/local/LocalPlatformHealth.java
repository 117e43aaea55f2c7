/*
 * Health states of a local virtualization installation, each with readable text; the factory
 * compares only against OK.
 */
package com.fentatra.client.core.internal.platform.local;

public enum LocalPlatformHealth {
    OK("OK"),
    OUTDATED("Outdated"),
    NOT_ADMIN("Missing admin rights"),
    BROKEN("Broken"),
    NOT_INSTALLED("Not installed"),
    UNSUPPORTED_OS("Unsupported OS");

    private final String text;

    LocalPlatformHealth(String text) {
        this.text = text;
    }

    /**
     * Prints the readable text instead of the constant name, e.g. NOT_ADMIN prints Missing admin
     * rights.
     */
    @Override
    public String toString() {
        return text;
    }
}
