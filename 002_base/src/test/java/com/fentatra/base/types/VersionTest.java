/*
 * Checks Version in two forms. The strict form is digit groups joined by single dots; the lenient
 * form also allows letters and hyphens, but not slash or colon. Also covered: comparison, ordering
 * in sorted sets, generated fallback versions, and JSON text.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {
    @Test
    void strictVersionsRefuseRangesAndLetters() {
        // Leading zeros and a thirteen-digit segment, beyond int range, are kept verbatim in
        // toString.
        for (String fixed : Arrays.asList("2016.02.09", "5.0", "0.0.1456789012345", "1.00.0.1456789012345")) {
            assertEquals(fixed, new Version(fixed).toString());
        }
        // Range operators, wildcards, qualifiers, empty text, empty segments and a trailing dot
        // are all refused.
        for (String nonFixed : Arrays.asList("^1.2.3", "~1.2", ">=4.0", "4.x", "1.0-SNAPSHOT", "", "1..2", "1.")) {
            assertThrows(FentatraException.class, () -> new Version(nonFixed));
        }
        assertThrows(FentatraException.class, () -> new Version(null));
    }

    @Test
    void lenientVersionsAllowLettersButNoSeparatorsOfCoordinates() {
        new Version("8u151", true);
        new Version("1.0.0-rc1", true);
        assertThrows(FentatraException.class, () -> new Version("1.0/2", true));
        assertThrows(FentatraException.class, () -> new Version("1:2", true));
    }

    @Test
    void comparesSegmentByNumber() {
        // Segments compare as numbers, so 5.9 is below 5.10, and a version that is a prefix of a
        // longer one sorts first.
        assertTrue(new Version("5.9").compareTo(new Version("5.10")) < 0);
        assertTrue(new Version("1").compareTo(new Version("1.00.0.1456789012345")) < 0);
        // 00 counts as 0, which is below 21, so the thirteen-digit segment never decides the
        // order.
        assertTrue(new Version("1.00.0.1456789012345").compareTo(new Version("1.21")) < 0);
        assertTrue(new Version("3.16").compareTo(new Version("4.0")) < 0);
        // 8u99 sorts below 8u151, so digit runs inside a lenient segment are not compared as text.
        assertTrue(new Version("8u99", true).compareTo(new Version("8u151", true)) < 0);
    }

    @Test
    void orderingAgreesWithEqualsInSortedSets() {
        // 1.1 and 1.01 are numerically equal but not equal objects. compareTo must not return 0
        // for them, or the TreeSet would hold one element instead of two.
        TreeSet<Version> versions = new TreeSet<Version>(Arrays.asList(new Version("1.1"), new Version("1.01"), new Version("1.1")));
        assertEquals(2, versions.size());
        assertNotEquals(new Version("1.1"), new Version("1.01"));
    }

    @Test
    void fallbackVersionsAreStrictAndIncreasing() {
        Version first = Version.generateFallbackVersion();
        Version second = Version.generateFallbackVersion();
        // A fallback version parses back through the strict constructor, rises with each call and
        // sorts above 1.0.
        assertEquals(first, new Version(first.getVersion()));
        assertTrue(first.compareTo(second) < 0);
        assertTrue(new Version("1.0").compareTo(first) < 0);
    }

    @Test
    void jsonIsTheTextAndReadsBackComponentVersions() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        assertEquals("\"8u151\"", mapper.writeValueAsString(new Version("8u151", true)));
        assertEquals(new Version("8u151", true), mapper.readValue("\"8u151\"", Version.class));
    }
}
