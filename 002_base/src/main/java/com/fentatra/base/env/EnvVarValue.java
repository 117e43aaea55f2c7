package com.fentatra.base.env;

/**
 * The value of an environment variable. An asIs value is taken literally; a flexi value may
 * reference other variables ($NAME), which the shell expands. asIs takes null as ""; flexi gives
 * null for null, so that the variable counts as absent (RamDiskBuilder.putIfAbsent).
 */
public final class EnvVarValue {
    private final String value;
    private final boolean flexi;

    private EnvVarValue(String value, boolean flexi) {
        this.value = value == null ? "" : value;
        this.flexi = flexi;
    }

    public static EnvVarValue asIs(String value) {
        return new EnvVarValue(value, false);
    }

    public static EnvVarValue flexi(String value) {
        return value == null ? null : new EnvVarValue(value, true);
    }

    public String getValue() {
        return value;
    }

    /**
     * The value as a shell word: single-quoted when literal, double-quoted when it may expand.
     */
    String toShell() {
        if (flexi) {
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("`", "\\`") + "\"";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
