/*
 * Holds the raw newrelic.yml text from a payload and extracts its license key on request.
 * getLicenseKey parses the text as one or more YAML documents and returns the first non-empty
 * common.license_key, or null.
 */
package com.fentatra.generator.builder.ramdisk.jvm;

import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.newrelic.NewRelicLicenseKey;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class NewRelicConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(NewRelicConfig.class);

    private final String config;

    public NewRelicConfig(String config) {
        this.config = config;
    }

    public NewRelicLicenseKey getLicenseKey() {
        try {
            // loadAll yields one object per YAML document; empty documents come back null and are
            // skipped.
            for (Object o: new Yaml(new SafeConstructor()).loadAll(config)) {
                Map<Object, Object> yml = (Map<Object, Object>) o;
                if (yml == null) {
                    continue;
                }
                // Nested keys become dotted paths, so common: with license_key: K beneath it is
                // looked up as common.license_key.
                Map<String, String> flat = CollectionUtils.flattenMap(yml);
                String licenseKey = flat.get("common.license_key");
                if (StringUtils.hasLength(licenseKey)) {
                    return new NewRelicLicenseKey(licenseKey);
                }
            }
            // Reached when no document has a non-empty key; as with a parse error, the result is
            // null.
            LOGGER.warn("Unable to detect NewRelic license key in newrelic.yml");
        } catch (YAMLException e) {
            LOGGER.warn("Unable to read NewRelic license key from newrelic.yml : " + e.getMessage());
        }
        return null;
    }

    public String getConfig() {
        return config;
    }
}
