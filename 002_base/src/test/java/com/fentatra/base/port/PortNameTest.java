/*
 * Checks PortName. Known names carry a protocol and, for some, a default number; of() returns null
 * for null and throws on uppercase, spaced or empty names.
 */
package com.fentatra.base.port;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PortNameTest {
    @Test
    void protocolAndDefaultNumberFollowTheName() {
        // The protocol follows the name: the https forms give HTTPS, the http forms give HTTP, and
        // debug gives TCP.
        assertEquals(Protocol.HTTPS, PortName.ADMIN_HTTPS.getProtocol());
        assertEquals(Protocol.HTTP, PortName.of("admin-http").getProtocol());
        assertEquals(Protocol.TCP, PortName.DEBUG.getProtocol());
        assertEquals(Integer.valueOf(443), PortName.HTTPS.getDefaultPortNumber());
        assertEquals(Integer.valueOf(80), PortName.HTTP.getDefaultPortNumber());
        // A name with no default number returns null rather than a fallback.
        assertNull(PortName.JMX.getDefaultPortNumber());
        assertEquals(PortName.HTTP, PortName.of("http"));
        assertNull(PortName.of(null));
    }

    @Test
    void refusesNamesThatCannotNameAVariable() {
        assertThrows(FentatraException.class, () -> PortName.of("HTTP"));
        assertThrows(FentatraException.class, () -> PortName.of("my port"));
        assertThrows(FentatraException.class, () -> PortName.of(""));
    }
}
