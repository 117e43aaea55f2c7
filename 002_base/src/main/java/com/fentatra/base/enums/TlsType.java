package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * How an app's TLS certificate is managed. Written to JSON and config by its lower-case name.
 */
public enum TlsType {
    NONE("none"),
    /**
     * AWS Certificate Manager; the builders add a self-signed certificate for the instance side.
     */
    ACM("acm");

    private final String name;

    TlsType(String name) {
        this.name = name;
    }

    /**
     * Config values: null yields null.
     */
    public static TlsType of(String name) {
        return name == null ? null : fromName(name);
    }

    /**
     * Names from the Console: anything unknown, null included, throws.
     */
    public static TlsType fromName(String name) {
        for (TlsType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new FentatraException("Unknown TLS type: " + name + " (possible choices: " + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    /**
     * Certificate management through ACM needs a load balancer in front of the app.
     */
    public void ensureSupports(AppType appType) {
        if (this == ACM && appType != AppType.LOAD_BALANCED) {
            throw new FentatraException("Automatic TLS (SSL) certificate management using AWS Certificate Manager is only available for load-balanced apps"
                    + " => create your app as load-balanced or create it without automatic TLS (SSL) certificate management");
        }
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
