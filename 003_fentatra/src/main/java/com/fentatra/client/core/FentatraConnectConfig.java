/*
 * Holds the client's connection settings as seven typed properties, each bound to a fixed string
 * key. configure() fills every property from a string map, converting values into files, booleans,
 * platform and proxy types. toMap() turns the properties that report isSet() back into strings
 * under the same keys, so its output uses the keys configure() reads. removeAllValidKeys() strips
 * the recognized keys from a key set, leaving the keys this class does not handle.
 */
package com.fentatra.client.core;

import com.fentatra.base.types.Proxy;
import com.fentatra.client.core.privateuse.util.PlatformTypeConfig;
import com.fentatra.generator.config.FentatraConfigProperty;
import com.fentatra.generator.config.ConfigUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FentatraConnectConfig {
    private static final String KEY_BASEDIR = "basedir";
    private static final String KEY_CONSOLE = "console";
    private static final String KEY_INSECURE = "insecure";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_PROXY = "proxy";
    private static final String KEY_SECRET = "secret";
    private static final String KEY_USER = "user";

    /**
     * Defaults apply until configure() runs: basedir is ~/.fentatra, insecure is false, platform is
     * AUTO, and secret and user come from FENTATRA_SECRET and FENTATRA_USER (null when those
     * variables are unset).
     */
    public final FentatraConfigProperty<File> basedir = new FentatraConfigProperty<>(new File(System.getProperty("user.home") + "/.fentatra"));
    public final FentatraConfigProperty<String> console = new FentatraConfigProperty<>();
    public final FentatraConfigProperty<Boolean> insecure = new FentatraConfigProperty<>(Boolean.FALSE);
    public final FentatraConfigProperty<PlatformTypeConfig> platform = new FentatraConfigProperty<>(PlatformTypeConfig.AUTO);
    public final FentatraConfigProperty<Proxy> proxy = new FentatraConfigProperty<>();
    public final FentatraConfigProperty<String> secret = new FentatraConfigProperty<>(System.getenv("FENTATRA_SECRET"));
    public final FentatraConfigProperty<String> user = new FentatraConfigProperty<>(System.getenv("FENTATRA_USER"));

    /**
     * Calls set() on all seven properties whether or not cfg holds their keys, so the converters
     * and set() decide what a missing key leaves behind.
     */
    public void configure(Map<String, String> cfg) {
        basedir.set(ConfigUtils.fileOf(cfg.get(KEY_BASEDIR)));
        console.set(cfg.get(KEY_CONSOLE));
        insecure.set(ConfigUtils.booleanOf(cfg, KEY_INSECURE));
        platform.set(PlatformTypeConfig.of(cfg.get(KEY_PLATFORM)));
        proxy.set(Proxy.of(cfg.get(KEY_PROXY)));
        secret.set(cfg.get(KEY_SECRET));
        user.set(cfg.get(KEY_USER));
    }

    public Map<String, String> toMap() {
        // A TreeMap keeps the keys in alphabetical order, so the output order does not depend on
        // the order of the puts below.
        Map<String, String> map = new TreeMap<>();

        // Each value goes back to a string: the file as its absolute path, the boolean via
        // toString(), the platform by its name and the proxy by its URL.
        if (basedir.isSet()) map.put(KEY_BASEDIR, basedir.getConfigured().getAbsolutePath());
        if (console.isSet()) map.put(KEY_CONSOLE, console.getConfigured());
        if (insecure.isSet()) map.put(KEY_INSECURE, insecure.getConfigured().toString());
        if (platform.isSet()) map.put(KEY_PLATFORM, platform.getConfigured().getName());
        if (proxy.isSet()) map.put(KEY_PROXY, proxy.getConfigured().getUrl());
        if (secret.isSet()) map.put(KEY_SECRET, secret.getConfigured());
        if (user.isSet()) map.put(KEY_USER, user.getConfigured());

        return map;
    }

    public static void removeAllValidKeys(Set<String> keys) {
        // Removes the seven keys in place, so the set must be modifiable; an unmodifiable set can
        // make removeAll throw UnsupportedOperationException.
        keys.removeAll(Arrays.asList(KEY_BASEDIR, KEY_CONSOLE, KEY_INSECURE, KEY_PLATFORM, KEY_PROXY, KEY_SECRET, KEY_USER));
    }
}
