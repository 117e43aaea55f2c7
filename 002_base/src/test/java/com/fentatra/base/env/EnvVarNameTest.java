/*
 * Checks how variable names are built from ports and components and which names are refused.
 */
package com.fentatra.base.env;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EnvVarNameTest {
    @Test
    void portsAndComponentsNameTheirVariables() {
        // Names take a FENTATRA_PORTS_ or FENTATRA_COMPONENTS_ prefix before the id.
        assertEquals("FENTATRA_PORTS_ADMIN_HTTP", EnvVarName.of(PortName.ADMIN_HTTP).getName());
        assertEquals("FENTATRA_COMPONENTS_OPENJDK_COMPACT3", EnvVarName.of(ComponentId.OPENJDK_COMPACT3).getName());
        // of() on a known name equals the constant.
        assertEquals(EnvVarName.FENTATRA_TMP, EnvVarName.of("FENTATRA_TMP"));
        // quote() wraps the name in ${} for use inside shell text.
        assertEquals("${FENTATRA_JVM_ARGS}", EnvVarName.FENTATRA_JVM_ARGS.quote());
    }

    @Test
    void refusesNamesTheShellCannotExport() {
        // A leading digit, a dash and an empty name are all invalid shell names.
        assertThrows(FentatraException.class, () -> EnvVarName.of("1ST"));
        assertThrows(FentatraException.class, () -> EnvVarName.of("MY-VAR"));
        assertThrows(FentatraException.class, () -> EnvVarName.of(""));
    }
}
