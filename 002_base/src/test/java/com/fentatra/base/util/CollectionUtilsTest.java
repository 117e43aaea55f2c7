/*
 * Checks two map helpers: finding values held by more than one key, and flattening nested maps and
 * lists into dotted string keys.
 */
package com.fentatra.base.util;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CollectionUtilsTest {
    @Test
    void findsOnlyValuesSharedByTwoOrMoreKeys() {
        Map<String, Integer> ports = new LinkedHashMap<>();
        ports.put("http", 80);
        ports.put("https", 443);
        ports.put("admin", 80);
        // 80 appears under two keys and maps to them in insertion order, while 443 appears once
        // and is left out.
        assertEquals(Collections.singletonMap(80, Arrays.asList("http", "admin")), CollectionUtils.findDuplicateValues(ports));
    }

    @Test
    void flattensNestedYamlToDottedKeys() {
        Map<Object, Object> common = new LinkedHashMap<>();
        common.put("license_key", "abc");
        common.put("ports", Arrays.asList(80, 443));
        Map<Object, Object> yml = new LinkedHashMap<>();
        yml.put("common", common);
        yml.put("enabled", true);
        Map<String, String> flat = CollectionUtils.flattenMap(yml);
        assertEquals("abc", flat.get("common.license_key"));
        // List items take a bracketed index after the parent key, and every value becomes its
        // string form.
        assertEquals("443", flat.get("common.ports[1]"));
        assertEquals("true", flat.get("enabled"));
    }
}
