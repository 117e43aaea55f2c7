package com.fentatra.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection utilities.
 */
public class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * @return Each value that two or more keys share, mapped to those keys (in the map's order).
     */
    public static <K, V> Map<V, List<K>> findDuplicateValues(Map<K, V> map) {
        Map<V, List<K>> keysByValue = new LinkedHashMap<V, List<K>>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            List<K> keys = keysByValue.get(entry.getValue());
            if (keys == null) {
                keys = new ArrayList<K>();
                keysByValue.put(entry.getValue(), keys);
            }
            keys.add(entry.getKey());
        }
        Map<V, List<K>> duplicates = new LinkedHashMap<V, List<K>>();
        for (Map.Entry<V, List<K>> entry : keysByValue.entrySet()) {
            if (entry.getValue().size() > 1) {
                duplicates.put(entry.getKey(), entry.getValue());
            }
        }
        return duplicates;
    }

    /**
     * Flattens nested maps (as parsed from YAML) to dotted keys: {common: {license_key: x}} gives
     * common.license_key=x. List items get [index] keys; values are their text (null stays null).
     */
    public static Map<String, String> flattenMap(Map<Object, Object> map) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        flatten("", map, result);
        return result;
    }

    private static void flatten(String key, Object value, Map<String, String> result) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                flatten(key.isEmpty() ? String.valueOf(entry.getKey()) : key + "." + entry.getKey(), entry.getValue(), result);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                flatten(key + "[" + i + "]", list.get(i), result);
            }
        } else {
            result.put(key, value == null ? null : value.toString());
        }
    }
}
