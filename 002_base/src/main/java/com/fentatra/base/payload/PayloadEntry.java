package com.fentatra.base.payload;

/**
 * A file in a payload archive or directory: its path and whether it is executable.
 */
public final class PayloadEntry {
    private final String name;
    private final boolean executable;

    public PayloadEntry(String name, boolean executable) {
        this.name = name;
        this.executable = executable;
    }

    public String getName() {
        return name;
    }

    public boolean isExecutable() {
        return executable;
    }
}
