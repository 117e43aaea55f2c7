/*
 * Each test gives one type valid input, null and invalid input. assertSame checks that predefined
 * constants come back as the same instance, not as equal copies.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The parsing rules of the small config value types: null passes through, "auto" and known names
 * give the shared constants, bad input throws.
 */
class ValueTypesTest {
    @Test
    void envNameReturnsTheConstantsForTheirNames() {
        assertSame(EnvName.DEV, EnvName.of("dev"));
        assertSame(EnvName.PROD, EnvName.of("prod"));
        // A name with no constant still builds a value that keeps the name as given.
        assertEquals("test", EnvName.of("test").getName());
        assertNull(EnvName.of(null));
        assertThrows(FentatraException.class, () -> EnvName.of("Dev Env"));
    }

    @Test
    void ipAddressIsTrimmedDottedIpv4OrAuto() {
        // Surrounding whitespace, including a newline, is trimmed before the dotted form is
        // checked.
        assertEquals("10.0.2.15", IpAddress.of(" 10.0.2.15\n").toString());
        assertSame(IpAddress.AUTO, IpAddress.of("auto"));
        assertNull(IpAddress.of(null));
        // An octet above 255 throws, and so does an address with only three parts.
        assertThrows(FentatraException.class, () -> IpAddress.of("256.1.1.1"));
        assertThrows(FentatraException.class, () -> IpAddress.of("10.0.2"));
    }

    @Test
    void pathMustStartWithSlash() {
        // Two separate parses of "/" are equal, so equality is by value.
        assertEquals(Path.of("/"), Path.of("/"));
        assertEquals("/admin/healthcheck", Path.of("/admin/healthcheck").toString());
        assertNull(Path.of(null));
        assertThrows(FentatraException.class, () -> Path.of("api"));
    }

    @Test
    void tmpAndHealthcheckTimeoutAreWholeNumbers() {
        // Zero is a valid size and text is trimmed; negative and fractional sizes throw.
        assertEquals(0, TmpGB.of("0").getValue());
        assertEquals("3", TmpGB.of(" 3 ").toString());
        assertThrows(FentatraException.class, () -> TmpGB.of(-1));
        assertThrows(FentatraException.class, () -> TmpGB.of("1.5"));
        assertEquals(300, HealthcheckTimeout.of("300").getValue());
        // Unlike TmpGB, zero is refused here, and a unit suffix such as m is not accepted.
        assertThrows(FentatraException.class, () -> HealthcheckTimeout.of("0"));
        assertThrows(FentatraException.class, () -> HealthcheckTimeout.of("5m"));
    }

    @Test
    void domainIsANameOrAuto() {
        assertSame(Domain.AUTO, Domain.of("auto"));
        assertEquals("app.example.com", Domain.of("app.example.com").getDomain());
        // A URL with a scheme is refused; only a bare host name is taken.
        assertThrows(FentatraException.class, () -> Domain.of("https://example.com"));
    }
}
