package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fixed version. Strict versions (images, apps, tools) are digits separated by dots, e.g.
 * "2016.02.09"; lenient ones (components) may also hold letters, '-', '_' and '+', e.g. "8u151".
 * Ordering compares runs of digits by number and other runs as text, left to right, so
 * 5.0 &lt; 5.1 &lt; 5.10, and a version sorts before its own extensions (1 &lt; 1.0 &lt; 1.0.1).
 */
public final class Version implements Comparable<Version> {
    private static final Pattern RUN = Pattern.compile("[0-9]+|[^0-9]+");
    private static long lastFallbackMillis;

    private final String version;

    /**
     * Throws FentatraException unless the text is a strict version, so ranges such as "^1.2" or
     * "4.x" are refused.
     */
    public Version(String version) {
        this(version, false);
    }

    public Version(String version, boolean lenient) {
        String regex = lenient ? "[0-9A-Za-z][0-9A-Za-z._+-]*" : "[0-9]+(\\.[0-9]+)*";
        if (version == null || !version.matches(regex)) {
            throw new FentatraException("Invalid version: " + version + (lenient ? "" : " (expected a fixed version made of numbers and dots, e.g. 1.2.3)"));
        }
        this.version = version;
    }

    /**
     * Versions read from JSON (image metadata) are accepted leniently, as component versions are.
     */
    @JsonCreator
    static Version fromJson(String version) {
        return new Version(version, true);
    }

    /**
     * A new strict version made of the current UTC time (yyyy.MM.dd.HHmmssSSS), distinct from
     * every earlier one this JVM generated.
     */
    public static Version generateFallbackVersion() {
        long millis;
        synchronized (Version.class) {
            millis = Math.max(System.currentTimeMillis(), lastFallbackMillis + 1);
            lastFallbackMillis = millis;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HHmmssSSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Version(format.format(new Date(millis)));
    }

    @JsonValue
    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version o) {
        List<String> runs = runs(version);
        List<String> otherRuns = runs(o.version);
        for (int i = 0; i < Math.min(runs.size(), otherRuns.size()); i++) {
            int result = compareRuns(runs.get(i), otherRuns.get(i));
            if (result != 0) {
                return result;
            }
        }
        if (runs.size() != otherRuns.size()) {
            return runs.size() < otherRuns.size() ? -1 : 1;
        }
        // Only differing leading zeros are left (1.01 vs 1.1); keeps compareTo in line with equals.
        return version.compareTo(o.version);
    }

    private static List<String> runs(String text) {
        List<String> runs = new ArrayList<String>();
        Matcher matcher = RUN.matcher(text);
        while (matcher.find()) {
            runs.add(matcher.group());
        }
        return runs;
    }

    private static int compareRuns(String a, String b) {
        if (!Character.isDigit(a.charAt(0)) || !Character.isDigit(b.charAt(0))) {
            return a.compareTo(b);
        }
        String x = a.replaceFirst("^0+(?=.)", "");
        String y = b.replaceFirst("^0+(?=.)", "");
        return x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && version.equals(((Version) o).version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
