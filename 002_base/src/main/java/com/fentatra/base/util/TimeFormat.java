/*
 * Formats milliseconds as ms, as seconds with one truncated decimal, or as minutes and seconds.
 */
package com.fentatra.base.util;

/**
 * Short human-readable durations: "850 ms", "12.3 s", "2 min 5 s".
 */
public class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60000) {
            // 12345 gives "12.3 s", since 345 / 100 = 3.
            return (millis / 1000) + "." + (millis % 1000 / 100) + " s";
        }
        // 125000 gives "2 min 5 s".
        return (millis / 60000) + " min " + (millis % 60000 / 1000) + " s";
    }
}
