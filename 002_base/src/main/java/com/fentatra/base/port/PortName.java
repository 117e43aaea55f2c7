package com.fentatra.base.port;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The name of an app port (ports.&lt;name&gt; in the config): lower-case letters, digits, '-' and
 * '_'. It also names the port's environment variable and VirtualBox forwarding rule.
 */
public final class PortName implements Comparable<PortName> {
    public static final PortName HTTP = new PortName("http");
    public static final PortName HTTPS = new PortName("https");
    public static final PortName ADMIN_HTTP = new PortName("admin-http");
    public static final PortName ADMIN_HTTPS = new PortName("admin-https");
    public static final PortName DEBUG = new PortName("debug");
    public static final PortName JMX = new PortName("jmx");

    private final String name;

    private PortName(String name) {
        this.name = name;
    }

    /**
     * Null yields null.
     */
    @JsonCreator
    public static PortName of(String name) {
        if (name == null) {
            return null;
        }
        if (!name.matches("[a-z0-9][a-z0-9_-]*")) {
            throw new FentatraException("Invalid port name: " + name + " (use lower-case letters, digits, '-' and '_')");
        }
        return new PortName(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    /**
     * The protocol of a port given without one, and the scheme of its URL: names ending in
     * "https" are HTTPS, in "http" HTTP, all others TCP.
     */
    public Protocol getProtocol() {
        if (name.endsWith("https")) {
            return Protocol.HTTPS;
        }
        return name.endsWith("http") ? Protocol.HTTP : Protocol.TCP;
    }

    /**
     * The number a URL of this port may leave out (80 for http, 443 for https), else null.
     */
    public Integer getDefaultPortNumber() {
        Protocol protocol = getProtocol();
        if (protocol == Protocol.TCP) {
            return null;
        }
        return protocol == Protocol.HTTPS ? 443 : 80;
    }

    @Override
    public int compareTo(PortName o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortName && name.equals(((PortName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
