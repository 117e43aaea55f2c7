/*
 * Checks Port parsing from "number" or "number/protocol" text, Port equality, and the search for a
 * free local port. Parsing trims the text first. When no protocol is written it uses TCP or a
 * default passed in, and it throws FentatraException on the bad forms listed below.
 */
package com.fentatra.base.port;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortTest {
    @Test
    void parsesSpecsWithAndWithoutProtocol() {
        Port port = Port.of(" 8080/http ");
        assertEquals(8080, port.getNumber());
        assertEquals(Protocol.HTTP, port.getProtocol());
        assertEquals(Restriction.NONE, port.getRestriction());
        // toString gives only the number. toSpec keeps the protocol, so parsing it back with a TCP
        // default still yields the HTTP port.
        assertEquals("8080", port.toString());
        assertEquals(Protocol.TCP, Port.of("5005").getProtocol());
        assertEquals(Protocol.UDP, Port.of("53/udp").getProtocol());
        assertEquals(Protocol.HTTPS, Port.of("8443", Protocol.HTTPS).getProtocol());
        // A protocol written in the text wins over the default passed in.
        assertEquals(Protocol.TCP, Port.of("8443/tcp", Protocol.HTTPS).getProtocol());
        assertEquals(port, Port.of(port.toSpec(), Protocol.TCP));
    }

    @Test
    void refusesBadNumbersAndProtocols() {
        for (String bad : Arrays.asList("0", "65536", "80/ftp", "80/HTTP", "http", "", "80/")) {
            // The input is passed as the failure message, so a case that does not throw is named
            // in the report.
            assertThrows(FentatraException.class, () -> Port.of(bad), bad);
        }
    }

    @Test
    void equalityCoversProtocolAndRestriction() {
        assertEquals(Port.HTTP, Port.of("80/http"));
        assertNotEquals(Port.of("80/tcp"), Port.of("80/http"));
        // A restriction other than NONE makes two ports unequal even when number and protocol
        // match.
        assertNotEquals(Port.of(5005, Protocol.TCP, Restriction.OWN_IP), Port.of("5005/tcp"));
        assertEquals(1, new HashSet<Port>(Arrays.asList(Port.of("80/http"), Port.HTTP)).size());
    }

    @Test
    void findFreePortSkipsExcludedAndBoundPorts() throws Exception {
        // Binding port 0 gets an ephemeral port that stays taken for the whole block. The next
        // number is excluded only as UDP, yet the assertion expects a result above it even though
        // the search is for TCP.
        try (ServerSocket taken = new ServerSocket(0)) {
            int number = taken.getLocalPort();
            Port free = Port.findFreePort(number, Protocol.TCP, Collections.singleton(Port.of((number + 1) + "/udp")));
            assertTrue(free.getNumber() > number + 1, "got " + free.getNumber());
            assertEquals(Protocol.TCP, free.getProtocol());
        }
    }
}
