package com.fentatra.client.core.privateuse.util;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.FentatraConnectConfig;
import com.fentatra.generator.config.FentatraConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for working with (Fentatra) configuration.
 */
public class ConfigUtils {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtils.class);

    /**
     * The dot-prefix for all supported configuration properties.
     */
    private static final String FENTATRA_PROPERTY_PREFIX = "fentatra.";

    /**
     * Prevent instantiation.
     */
    private ConfigUtils() {
    }

    /**
     * Loads the configuration from this config file into this config map, overriding any already existing properties
     * with the same name. (No error is thrown if the file does not exist).
     *
     * @param config     The config map to load the configuration into.
     * @param configFile The configuration file (can be null or non-existant).
     */
    public static void addConfigFromConfigFile(Map<String, String> config, File configFile) {
        // A null file is treated like a missing one: nothing is loaded and no error is raised.
        if (configFile == null) {
            return;
        }

        // Missing files, unreadable files and directories are all skipped the same way, so any of
        // the standard config files may simply be absent.
        if (!configFile.canRead() || !configFile.isFile()) {
            LOGGER.debug("Skipping non-existent config file: " + configFile.getAbsolutePath());
            return;
        }

        LOGGER.debug("Loading configuration from " + configFile.getAbsolutePath() + " ...");
        try {
            Properties fentatraConfigFileProps = new Properties();
            // Files are always read as UTF-8, not in the ISO-8859-1 that
            // Properties.load(InputStream) would assume.
            InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), "UTF-8");
            try {
                fentatraConfigFileProps.load(reader);
            } finally {
                reader.close();
            }

            for (String property : fentatraConfigFileProps.stringPropertyNames()) {
                String value = fentatraConfigFileProps.getProperty(property);
                // Keys from a file are used as written (no "fentatra." prefix is stripped), and
                // both key and value are trimmed.
                addConfigParam(config, property.trim(), value.trim());
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to load config file: " + configFile, e);
        }
    }



    /**
     * Loads the configuration from all our standard fentatra.conf configuration files, overriding the already existing
     * properties with the same name if any after each one.
     *
     * @param config    The config map to load the configuration into.
     * @param profileId The Fentatra configuration profile to use (can be null).
     */
    public static void addConfigFromStandardConfigFiles(Map<String, String> config, String profileId) {
        String userHome = System.getProperty("user.home");

        // System
        addConfigFromConfigFile(config, new File(userHome + "/.fentatra/fentatra.conf"));
        if (profileId != null) {
            addConfigFromConfigFile(config, new File(userHome + "/.fentatra/fentatra-" + profileId + ".conf"));
        }

        // Local
        addConfigFromConfigFile(config, new File("./fentatra.conf"));
        if (profileId != null) {
            addConfigFromConfigFile(config, new File("./fentatra-" + profileId + ".conf"));
        }
    }

    /**
     * Loads the configuration from these properties into this config map, overriding any already existing properties
     * with the same name.
     *
     * @param config     The config map to load the configuration into.
     * @param properties The properties.
     */
    public static void addConfigFromProperties(Map<String, String> config, Properties properties) {
        for (String propertyName : properties.stringPropertyNames()) {
            if (!propertyName.startsWith(FENTATRA_PROPERTY_PREFIX)) {
                continue;
            }

            // Only "fentatra."-prefixed names are taken, with the prefix stripped, so "fentatra.app"
            // becomes "app".
            String key = propertyName.substring(FENTATRA_PROPERTY_PREFIX.length());
            String value = properties.getProperty(propertyName);
            addConfigParam(config, key, value);
        }
    }

    /**
     * Loads the configuration from these properties into this config map, overriding any already existing properties
     * with the same name.
     *
     * @param config     The config map to load the configuration into.
     * @param properties The properties.
     */
    public static void addConfigFromProperties(Map<String, String> config, Map<String, ?> properties) {
        for (String propertyName : properties.keySet()) {
            if (!propertyName.startsWith(FENTATRA_PROPERTY_PREFIX)) {
                continue;
            }

            String key = propertyName.substring(FENTATRA_PROPERTY_PREFIX.length());
            // String concatenation turns a null value into the text "null" rather than skipping
            // it.
            String value = "" + properties.get(propertyName);
            addConfigParam(config, key, value);
        }
    }

    /**
     * Adds this configuration key & value to this config map.
     *
     * @param config The config map.
     * @param key    The key.
     * @param value  The value.
     */
    private static void addConfigParam(Map<String, String> config, String key, String value) {
        String loggedValue = value;
        // The secret is masked before logging. It keeps at most its first four characters, padded
        // with '*' to its length, so an 8-character secret logs as those 4 characters plus "****".
        // A secret shorter than 4 characters is logged as all '*'.
        if ("secret".equals(key)) {
            if (value.length() < 4) {
                loggedValue = StringUtils.trimOrPad("", value.length(), '*');
            } else {
                loggedValue = StringUtils.trimOrPad(value.substring(0, 4), value.length(), '*');
            }
        }
        LOGGER.debug(key + " -> " + loggedValue);

        // An empty value removes the key, which lets a later source clear a setting made by an
        // earlier one.
        if (StringUtils.hasLength(value)) {
                config.put(key, value);
        } else {
            config.remove(key);
        }
    }

    /**
     * Validates this config map by making sure all keys are known to the Fentatra configuration classes.
     *
     * @param config The config map.
     */
    public static void validateConfig(Map<String, String> config) {
        // A copy of the keys, so the removals below leave config itself unchanged.
        Set<String> unvalidatedKeys = new LinkedHashSet<String>(config.keySet());

        FentatraConnectConfig.removeAllValidKeys(unvalidatedKeys);
        FentatraConfig.removeAllValidKeys(unvalidatedKeys);

        // Additional Maven keys
        unvalidatedKeys.remove("configfile");
        unvalidatedKeys.remove("version");
        unvalidatedKeys.remove("skip");

        unvalidatedKeys.remove("serverid");

        // Additional Gradle keys
        unvalidatedKeys.remove("X");
        unvalidatedKeys.remove("XX");
        unvalidatedKeys.remove("m");
        unvalidatedKeys.remove("o");
        unvalidatedKeys.remove("u");
        unvalidatedKeys.remove("v");

        // Keys under these prefixes are accepted without checking the rest of the name.
        Iterator<String> iterator = unvalidatedKeys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("instances.")
                    || key.startsWith("instancesResult.")
                    || key.startsWith("aws.")
                    || key.startsWith("database.")
            ) {
                iterator.remove();
            }
        }

        // Whatever remains matched no known key or prefix, and all such keys are listed in a
        // single error.
        if (!unvalidatedKeys.isEmpty()) {
            throw new FentatraException("Invalid Fentatra configuration settings: " + StringUtils.collectionToDelimitedString(unvalidatedKeys, ", "));
        }
    }
}
