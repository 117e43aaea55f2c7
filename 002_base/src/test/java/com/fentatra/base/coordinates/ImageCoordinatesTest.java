/*
 * Checks that image coordinates parse as owner/name with an optional :version, reject malformed
 * input, and sort by name then version.
 */
package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Version;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ImageCoordinatesTest {
    private static final Owner ACME = new Owner("acme");

    @Test
    void parsesOwnerNameAndOptionalVersion() {
        ImageCoordinates image = ImageCoordinates.of("shop:1.2", ACME);
        assertEquals(ACME, image.getOwner());
        assertEquals("shop", image.getName().getName());
        assertEquals(new Version("1.2"), image.getVersion());
        assertEquals("acme/shop:1.2", image.toString());
        // toString() carries the owner, so reparsing it needs no default and yields an equal
        // value.
        assertEquals(image, ImageCoordinates.of(image.toString(), null));
        // No version part leaves the version null.
        assertNull(ImageCoordinates.of("other/shop", ACME).getVersion());
        assertNull(ImageCoordinates.of(null, ACME));
    }

    @Test
    void malformedCoordinatesAreInvalid() {
        // A version does not supply an owner; a bare name still needs the default.
        assertThrows(FentatraException.class, () -> ImageCoordinates.of("shop:1.0", null));
        // An empty version, a range-like prefix, two colons and three path segments each fail.
        for (String bad : Arrays.asList("shop:", "shop:^1.0", "shop:1.0:2", "a/b/c:1")) {
            assertFalse(ImageCoordinates.validate(bad, ACME), bad);
        }
    }

    @Test
    void latestVersionOfAnAppSortsLast() {
        TreeSet<ImageCoordinates> images = new TreeSet<ImageCoordinates>(Arrays.asList(
                ImageCoordinates.of("shop:1.10", ACME), ImageCoordinates.of("shop", ACME), ImageCoordinates.of("shop:1.9", ACME), ImageCoordinates.of("cart:2.0", ACME)));
        // cart precedes shop, the versionless shop precedes its versions, and 1.9 precedes 1.10,
        // so versions compare by numeric part, not as text.
        assertEquals("[acme/cart:2.0, acme/shop, acme/shop:1.9, acme/shop:1.10]", images.toString());
    }
}
