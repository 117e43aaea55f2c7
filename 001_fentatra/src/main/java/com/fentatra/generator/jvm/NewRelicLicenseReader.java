/*
 * Holds the text of a newrelic.yml and extracts its license key. Each parsed item that is a
 * non-null map is flattened into dotted keys. The first non-empty "common.license_key" becomes a
 * NewRelicKey. Otherwise a warning is logged and null is returned.
 */
package com.fentatra.generator.jvm;

import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.image.NewRelicKey;

import java.util.Map;

import org.c.a.c.c;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewRelicLicenseReader {

    private static final Logger logger = LoggerFactory.getLogger(NewRelicLicenseReader.class);

    /**
     * Package-private; JvmGenerator writes this text into the image unchanged when the payload
     * provides it.
     */
    final String yaml;

    public NewRelicLicenseReader(String yaml) {
        this.yaml = yaml;
    }

    public final NewRelicKey readLicenseKey() {
        try {
            org.c.a.c_2 yamlParser = new org.c.a.c_2();
            for (Object o : yamlParser.a(yaml)) {
                Map json = (Map) o;
                if (json != null) {
                    // After flattening, the nested entry common: license_key: value is looked up
                    // as "common.license_key".
                    Map<String, Object> map = CollectionUtils.flattenMap(json);
                    final Object key = map.get("common.license_key");
                    // A missing or empty key moves on to the next parsed item.
                    if (StringUtils.hasLength((String) key)) {
                        return new NewRelicKey((String) key);
                    }
                }
            }
        } catch (c e) {
            // A parse failure is logged and turned into null instead of being thrown.
            logger.warn("Unable to read NewRelic license key from newrelic.yml : " + e.getMessage());
            return null;
        }

        logger.warn("Unable to detect NewRelic license key in newrelic.yml");
        return null;
    }

}
