package com.fentatra.generator.config;

import com.fentatra.base.aws.AwsSubnetId;
import com.fentatra.base.exception.FentatraException;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Parsers for config values. Each returns null for absent input, so the property stays unset.
 */
public final class ConfigUtils {
    private ConfigUtils() {
    }

    /**
     * Accepts true or false in any case; anything else is an error.
     */
    public static Boolean booleanOf(Map<String, String> cfg, String key) {
        String value = cfg.get(key);
        if (value == null) {
            return null;
        }
        if ("true".equalsIgnoreCase(value.trim())) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return Boolean.FALSE;
        }
        throw new FentatraException("Invalid value for " + key + ": " + value + " => must be either true or false");
    }

    public static File fileOf(String path) {
        return path == null ? null : new File(path);
    }

    /**
     * Comma-separated ids, e.g. "vb-1, vb-2". Blank items are skipped.
     */
    public static Set<InstanceId> instanceIdSetOf(String ids) {
        if (ids == null) {
            return null;
        }
        Set<InstanceId> result = new TreeSet<>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                result.add(new InstanceId(id.trim()));
            }
        }
        return result;
    }

    public static Set<AwsSubnetId> awsSubnetIdSetOf(String ids) {
        if (ids == null) {
            return null;
        }
        Set<AwsSubnetId> result = new TreeSet<>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                result.add(AwsSubnetId.of(id.trim()));
            }
        }
        return result;
    }
}
