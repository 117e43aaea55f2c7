package com.fentatra.base.port;

/**
 * The protocol of a port. toString() is the lower-case name used in port specs ("8080/http") and
 * URL schemes.
 */
public enum Protocol {
    HTTP("http"),
    HTTPS("https"),
    TCP("tcp"),
    UDP("udp");

    private final String name;

    Protocol(String name) {
        this.name = name;
    }

    /**
     * HTTP and HTTPS run over TCP; only UDP does not.
     */
    public boolean isTcp() {
        return this != UDP;
    }

    @Override
    public String toString() {
        return name;
    }
}
