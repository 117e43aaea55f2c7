/*
 * Immutable value holding one URL string, set once in the constructor.
 */
package com.fentatra.client.core.api.command;

public class AppResult {
    private final String url;

    public AppResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
