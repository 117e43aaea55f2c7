package com.fentatra.client.core.api.command;

/**
 * Holds the id and URL of one instance from a run result. The URL is null when the image has no
 * http or https port.
 */
public class InstanceResult {
    private final String id;
    private final String url;

    public InstanceResult(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
