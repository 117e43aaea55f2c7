/*
 * Holds a port number from 1 to 65535 with its protocol and restriction. It is built from numbers
 * or parsed from "number[/protocol]" specs, and every factory passes through the private
 * constructor's range check. findFreePort finds an open port by briefly binding test sockets.
 * Equality covers all three fields, while toString gives only the number.
 */
package com.fentatra.base.port;

import com.fentatra.base.exception.FentatraException;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A port number with its protocol and restriction. The spec form is "number[/protocol]", e.g.
 * "8080/http"; toString() is the bare number.
 */
public final class Port {
    public static final Port HTTP = of(80, Protocol.HTTP, Restriction.NONE);
    public static final Port HTTPS = of(443, Protocol.HTTPS, Restriction.NONE);

    private final int number;
    private final Protocol protocol;
    private final Restriction restriction;

    private Port(int number, Protocol protocol, Restriction restriction) {
        // Every factory reaches this check, so "0" or "99999" gets past the digit pattern in the
        // parser but is rejected here.
        if (number < 1 || number > 65535) {
            throw new FentatraException("Invalid port number: " + number + " (must be between 1 and 65535)");
        }
        this.number = number;
        this.protocol = protocol;
        this.restriction = restriction;
    }

    public static Port of(int number, Protocol protocol, Restriction restriction) {
        return new Port(number, protocol, restriction);
    }

    /**
     * A spec without protocol is TCP.
     */
    public static Port of(String spec) {
        return of(spec, Protocol.TCP);
    }

    /**
     * Parses "number[/protocol]" with a lower-case protocol; defaultProtocol applies when the
     * spec names none. Null yields null.
     */
    public static Port of(String spec, Protocol defaultProtocol) {
        if (spec == null) {
            return null;
        }
        String text = spec.trim();
        Protocol protocol = defaultProtocol;
        int slash = text.indexOf('/');
        if (slash >= 0) {
            // Once a slash is present the default protocol no longer applies, so a suffix that
            // matches no protocol name leaves null and fails below. For example "8080/ftp" fails,
            // and so does "8080/HTTP", because the names are lower-case.
            protocol = null;
            for (Protocol p : Protocol.values()) {
                if (p.toString().equals(text.substring(slash + 1))) {
                    protocol = p;
                }
            }
            text = text.substring(0, slash);
        }
        // At most five digits keeps parseInt from overflowing. The 1 to 65535 range itself is
        // enforced by the constructor.
        if (protocol == null || !text.matches("[0-9]{1,5}")) {
            throw new FentatraException("Invalid port: " + spec + " (expected a number between 1 and 65535, optionally followed by /http, /https, /tcp or /udp)");
        }
        return new Port(Integer.parseInt(text), protocol, Restriction.NONE);
    }

    public static Port getUnrestrictedTcpPort(Integer number) {
        return of(number, Protocol.TCP, Restriction.NONE);
    }

    /**
     * The first port from desired upwards whose number is not among excluded and that can be bound
     * on this machine right now.
     */
    public static Port findFreePort(int desired, Protocol protocol, Collection<Port> excluded) {
        Set<Integer> excludedNumbers = new HashSet<Integer>();
        // Exclusion compares numbers only, so an excluded UDP port also blocks the same TCP
        // number.
        for (Port port : excluded) {
            excludedNumbers.add(port.number);
        }
        // Scans upwards one number at a time. For example, desired 8080 with 8080 excluded tries
        // 8081 next.
        for (int number = desired; number <= 65535; number++) {
            if (!excludedNumbers.contains(number) && isFree(number, protocol)) {
                return of(number, protocol, Restriction.NONE);
            }
        }
        throw new FentatraException("Unable to find a free " + protocol + " port from " + desired + " upwards");
    }

    private static boolean isFree(int number, Protocol protocol) {
        try {
            // Binds a socket of the matching kind and closes it at once. Any IOException counts as
            // the port being taken.
            if (protocol.isTcp()) {
                new ServerSocket(number).close();
            } else {
                new DatagramSocket(number).close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int getNumber() {
        return number;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public Restriction getRestriction() {
        return restriction;
    }

    /**
     * "number/protocol", re-readable by of(String, Protocol).
     */
    public String toSpec() {
        // For example, port 8080 with HTTP gives "8080/http".
        return number + "/" + protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Port)) {
            return false;
        }
        Port other = (Port) o;
        // Restriction takes part in equality, so the same number and protocol with NONE and OWN_IP
        // are not equal.
        return number == other.number && protocol == other.protocol && restriction == other.restriction;
    }

    @Override
    public int hashCode() {
        return (number * 31 + protocol.hashCode()) * 31 + restriction.hashCode();
    }

    @Override
    public String toString() {
        return "" + number;
    }
}
