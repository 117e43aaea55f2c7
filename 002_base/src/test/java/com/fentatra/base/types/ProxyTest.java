/*
 * Checks Proxy parsing of http and https URLs with optional user info and port. Other schemes or a
 * missing scheme throw, and null gives null.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProxyTest {
    @Test
    void readsCredentialsHostAndPort() {
        // Only the first colon of the user info separates user from password, so the password
        // keeps its own colon. getUrl returns the input unchanged.
        Proxy proxy = Proxy.of("http://joe:s3cr:et@proxy.local:3128");
        assertEquals("http", proxy.getProtocol());
        assertEquals("proxy.local", proxy.getHost());
        assertEquals(3128, proxy.getPort());
        assertEquals("joe", proxy.getUser());
        assertEquals("s3cr:et", proxy.getPassword());
        assertEquals("http://joe:s3cr:et@proxy.local:3128", proxy.getUrl());
    }

    @Test
    void withoutUserOrPortUsesNoCredentialsAndTheSchemeDefault() {
        Proxy proxy = Proxy.of("https://proxy.local");
        assertNull(proxy.getUser());
        // With no port in the URL, the https scheme's 443 is used.
        assertEquals(443, proxy.getPort());
        assertNull(Proxy.of(null));
    }

    @Test
    void refusesOtherSchemesAndMissingHosts() {
        assertThrows(FentatraException.class, () -> Proxy.of("socks5://proxy.local:1080"));
        assertThrows(FentatraException.class, () -> Proxy.of("proxy.local:3128"));
    }
}
