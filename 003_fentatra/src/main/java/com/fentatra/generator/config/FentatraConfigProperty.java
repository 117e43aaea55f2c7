package com.fentatra.generator.config;

/**
 * A config value with an optional default. Setting null leaves the property as it was, so keys
 * absent from a config map never erase a default or an earlier value.
 */
public class FentatraConfigProperty<T> {
    private final T defaultValue;
    private T value;

    public FentatraConfigProperty() {
        this(null);
    }

    public FentatraConfigProperty(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void set(T value) {
        if (value != null) {
            this.value = value;
        }
    }

    /**
     * The current key wins over its deprecated spelling when both are given.
     */
    public void set(T value, T deprecatedValue) {
        set(value != null ? value : deprecatedValue);
    }

    /**
     * The configured value, else the default.
     */
    public T get() {
        return value != null ? value : defaultValue;
    }

    /**
     * The configured value, or null when none was set.
     */
    public T getConfigured() {
        return value;
    }

    public boolean isSet() {
        return value != null;
    }
}
