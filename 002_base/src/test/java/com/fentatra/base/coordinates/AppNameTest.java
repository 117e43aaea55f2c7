/*
 * Checks which package.json-style names AppName accepts: a name with dot, dash and underscore
 * passes, while a scoped name, a leading dash or null fail.
 */
package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppNameTest {
    @Test
    void packageJsonNamesOutsideTheRuleAreInvalid() {
        assertTrue(AppName.validate("my-app.v2_x"));
        assertFalse(AppName.validate("@scope/my-app"));
        assertFalse(AppName.validate("-app"));
        assertFalse(AppName.validate(null));
        // of() throws where validate() would return false.
        assertThrows(FentatraException.class, () -> AppName.of("my app"));
    }
}
