/*
 * Records wall-clock milliseconds between start() and stop(); getTotalTimeMillis returns zero
 * until stop() has first run.
 */
package com.fentatra.base.util;

/**
 * Measures the time between start() and stop().
 */
public class StopWatch {
    private long startMillis;
    private long totalMillis;

    public void start() {
        startMillis = System.currentTimeMillis();
    }

    public void stop() {
        totalMillis = System.currentTimeMillis() - startMillis;
    }

    public long getTotalTimeMillis() {
        return totalMillis;
    }
}
