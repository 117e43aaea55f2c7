/*
 * Checks how owner/name app coordinates parse against a default owner, reject malformed text, and
 * order in sorted sets.
 */
package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppCoordinatesTest {
    private static final Owner ACME = new Owner("acme");

    @Test
    void bareNameTakesTheDefaultOwner() {
        AppCoordinates app = AppCoordinates.of("shop", ACME);
        assertEquals("acme/shop", app.toString());
        // With the owner written in the text, the constructor needs no default and equals the of()
        // result.
        assertEquals(app, new AppCoordinates("acme/shop", null));
        // An owner written in the text wins over the default.
        assertEquals(new Owner("other"), new AppCoordinates("other/shop", ACME).getOwner());
        assertNull(AppCoordinates.of(null, ACME));
    }

    @Test
    void malformedCoordinatesAreInvalid() {
        // A bare name with no default owner has no owner to take, so construction throws.
        assertThrows(FentatraException.class, () -> new AppCoordinates("shop", null));
        // Each fails even with a default owner: empty, three segments, a version suffix, an empty
        // part, or a space.
        for (String bad : Arrays.asList("", "a/b/c", "shop:1.0", "/shop", "acme/", "ac me/shop", "acme/sh op")) {
            assertFalse(AppCoordinates.validate(bad, ACME), bad);
        }
        assertTrue(AppCoordinates.validate("acme/shop-2.web_x", null));
    }

    @Test
    void sortsByOwnerThenName() {
        TreeSet<AppCoordinates> apps = new TreeSet<AppCoordinates>(Arrays.asList(
                AppCoordinates.of("b/a", null), AppCoordinates.of("a/z", null), AppCoordinates.of("a/b", null), AppCoordinates.of("a/b", null)));
        assertEquals("[a/b, a/z, b/a]", apps.toString());
    }
}
