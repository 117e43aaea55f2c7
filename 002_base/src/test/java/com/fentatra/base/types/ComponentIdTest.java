/*
 * Checks ComponentId lookup by name, which returns the shared constant or null for null. For an
 * unknown name it throws by default, or returns null when the second argument is false. It also
 * checks which components a given one overrides.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComponentIdTest {
    @Test
    void unknownIdsThrowOnlyWhenStrict() {
        assertSame(ComponentId.OPENJDK_COMPACT3, ComponentId.of("openjdk-compact3"));
        assertNull(ComponentId.of(null));
        assertNull(ComponentId.of("gcc", false));
        assertThrows(FentatraException.class, () -> ComponentId.of("gcc"));
    }

    @Test
    void compact3OverridesOpenjdk() {
        // OPENJDK_COMPACT3 overrides exactly OPENJDK. OPENJDK overrides nothing and gives an empty
        // list, not null.
        assertEquals(Collections.singletonList(ComponentId.OPENJDK), ComponentId.OPENJDK_COMPACT3.getOverridenComponents());
        assertTrue(ComponentId.OPENJDK.getOverridenComponents().isEmpty());
    }
}
