/*
 * Pins down the exact results of StringUtils helpers that parsing and formatting code relies on.
 * It covers tokenizing that trims and keeps inner empty fields, fixed-width padding and
 * truncation, and regex helpers that must match whole strings. It also covers the null-tolerant
 * conversions. Each assertion pairs one input with its exact expected output.
 */
package com.fentatra.base.util;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class StringUtilsTest {
    @Test
    void tokenizeTrimsKeepsInnerEmptyFieldsAndDropsTrailingOnes() {
        // VBoxManage showvminfo: the local port is tokens[3] of a forwarding rule
        assertArrayEquals(new String[]{"\"http", "tcp", "", "10080", "", "80\""},
                StringUtils.tokenizeToStringArray("\"http,tcp,,10080,,80\"", ","));
        // a final newline gives no blank line (which VirtualBoxVmInfo would reject)
        assertArrayEquals(new String[]{"name=\"vb-1\"", "memory=512"},
                StringUtils.tokenizeToStringArray("name=\"vb-1\"\nmemory=512\n", "\n"));
        // list natnets lines are indented
        assertArrayEquals(new String[]{"Name:        fentatra", "ssh:tcp:[]:1022:[10.0.2.4]:22"},
                StringUtils.tokenizeToStringArray("Name:        fentatra\n        ssh:tcp:[]:1022:[10.0.2.4]:22\n  \n", "\n"));
        // A null input gives an empty array, not null.
        assertArrayEquals(new String[0], StringUtils.tokenizeToStringArray(null, ","));
    }

    @Test
    void trimOrPadCutsOrPadsToExactLength() {
        assertEquals("abc  ", StringUtils.trimOrPad("abc", 5));
        assertEquals("ab", StringUtils.trimOrPad("abc", 2));
        // Null counts as an empty string, so the result is three spaces.
        assertEquals("   ", StringUtils.trimOrPad(null, 3));
        assertEquals("ab12****", StringUtils.trimOrPad("ab12", 8, '*'));
        // The padding goes on the left, so "1 K" is right-aligned in five columns.
        assertEquals("  1 K", StringUtils.trimOrLeftPad("1 K", 5, ' '));
        // 8 minus 5 leaves 3 spaces. The odd one goes to the right: one space before and two
        // after.
        assertEquals(" Image  ", StringUtils.center("Image", 8));
    }

    @Test
    void regexHelpersMatchWholeNames() {
        List<String> entries = Arrays.asList("BOOT-INF/lib/spring-boot-2.1.jar", "WEB-INF/lib/postgresql-42.jar");
        assertEquals("WEB-INF/lib/postgresql-42.jar", StringUtils.findFirstMatching(entries, "WEB-INF/lib/postgresql-[^/]*\\.jar"));
        // Without the WEB-INF/ prefix, no entry matches, so the pattern must cover the whole name
        // rather than a substring.
        assertNull(StringUtils.findFirstMatching(entries, "lib/postgresql-[^/]*\\.jar"));
        // For the same reason, a pattern that covers only the file name does not match
        // "BOOT-INF/lib/spring-boot-2.1.jar".
        assertFalse(StringUtils.containsMatching(entries, "spring-boot-.*\\.jar"));
        // The group captures the default after the colon of a ${key:default} placeholder. The
        // \Q...\E pairs quote the literal characters.
        assertEquals("x", StringUtils.firstMatchingGroup("${a.b:x}", "\\Q${\\E.+\\Q:\\E(.+)\\Q}\\E"));
    }

    @Test
    void nullSafeHelpers() {
        assertNull(StringUtils.toUtf8String(null));
        assertFalse(StringUtils.contains(null, "-Ddb.default.url="));
        assertFalse(StringUtils.hasLength(""));
        // A TreeMap orders its keys, so http comes before https whatever the insertion order.
        assertEquals("http=80/tcp, https=443/tcp", StringUtils.mapToDelimitedString(new java.util.TreeMap<String, String>() {{
            put("https", "443/tcp");
            put("http", "80/tcp");
        }}, ", "));
        // The result is zero-padded to eight hex digits.
        assertEquals("0000ff0a", StringUtils.intToHex(0xff0a));
        // A count of zero gives the plural form.
        assertEquals("Instances", StringUtils.pluralize("Instance", 0));
    }
}
