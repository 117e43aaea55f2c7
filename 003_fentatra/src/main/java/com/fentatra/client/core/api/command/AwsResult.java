/*
 * Copies the "ami" and "region" entries of a generic result map into two immutable string fields.
 */
package com.fentatra.client.core.api.command;

import java.util.Map;

public class AwsResult {
    private final String ami;
    private final String region;

    /**
     * A missing key leaves its field null, and a non-String value throws ClassCastException here.
     */
    public AwsResult(Map<String,Object> result) {
        this.ami = (String) result.get("ami");
        this.region = (String) result.get("region");
    }

    public String getAmi() {
        return ami;
    }

    public String getRegion() {
        return region;
    }
}
