/*
 * Parses and validates a cloud capacity descriptor. One regex match yields the instance range, the
 * instance type and an optional scaling metric with its thresholds and duration. The constructor
 * fills the fields from the match groups, and the factory then checks the ranges.
 */
package com.fentatra.base.types;

import com.fentatra.base.aws.AwsInstanceType;
import com.fentatra.base.exception.FentatraException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The instances of a cloud app: count[-max]:instanceType[:metricDown-Up[:seconds]], e.g.
 * "5:t2.small" (always 5) or "2-10:c4.large:cpu30-70:60" (2 to 10, scaling on the average CPU load
 * over 60 seconds, in at 30% and out at 70%). Metrics are cpu (%), netin and netout (KB); the
 * duration defaults to 300 seconds.
 */
public final class Capacity {
    /**
     * Groups are 1 min, 2 max, 3 instance type, 4 metric, 5 scale-in threshold, 6 scale-out
     * threshold and 7 seconds. The metric names must be lower-case.
     */
    private static final Pattern DESCRIPTOR = Pattern.compile("(\\d+)(?:-(\\d+))?:([^:]+)(?::(cpu|netin|netout)(\\d+)-(\\d+)(?::(\\d+))?)?");

    public enum ScalingType {
        FIXED, CPU, NETIN, NETOUT
    }

    private final String descriptor;
    private final int instanceMin;
    private final int instanceMax;
    private final AwsInstanceType instanceType;
    private final ScalingType scalingType;
    private final int scalingAlarmDown;
    private final int scalingAlarmUp;
    private final int scalingAlarmDuration;

    private Capacity(String descriptor, Matcher m) {
        this.descriptor = descriptor;
        this.instanceMin = Integer.parseInt(m.group(1));
        // A missing maximum makes the count fixed, so "5:t2.small" gives 5 to 5.
        this.instanceMax = m.group(2) == null ? instanceMin : Integer.parseInt(m.group(2));
        this.instanceType = AwsInstanceType.fromName(m.group(3));
        // The English locale keeps the upper-casing from depending on the default locale.
        this.scalingType = m.group(4) == null ? ScalingType.FIXED : ScalingType.valueOf(m.group(4).toUpperCase(Locale.ENGLISH));
        // Without a metric, both thresholds are 0 and the duration stays 300.
        this.scalingAlarmDown = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
        this.scalingAlarmUp = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
        this.scalingAlarmDuration = m.group(7) == null ? 300 : Integer.parseInt(m.group(7));
    }

    /**
     * Null yields null.
     */
    public static Capacity of(String descriptor) {
        if (descriptor == null) {
            return null;
        }
        // The trimmed text is matched, but the descriptor is kept as given, surrounding spaces
        // included.
        Matcher m = DESCRIPTOR.matcher(descriptor.trim());
        if (!m.matches()) {
            throw new FentatraException("Invalid capacity: " + descriptor + " (expected e.g. 5:t2.small or 2-10:c4.large:cpu30-70[:60])");
        }
        Capacity capacity;
        // \d+ allows more digits than an int holds, so "99999999999:t2.small" fails here.
        try {
            capacity = new Capacity(descriptor, m);
        } catch (NumberFormatException e) {
            throw new FentatraException("Invalid capacity: " + descriptor + " (number too large)", e);
        }
        // For example, "0:t2.small" and "10-2:c4.large" are both rejected.
        if (capacity.instanceMin < 1 || capacity.instanceMax < capacity.instanceMin) {
            throw new FentatraException("Invalid capacity: " + descriptor + " (the instance count must be at least 1 and the minimum not above the maximum)");
        }
        // Only scaling capacities are checked. "2-10:c4.large:cpu70-30" fails because 70 is not
        // below 30, and ":0" seconds fails as well.
        if (capacity.scalingType != ScalingType.FIXED && (capacity.scalingAlarmDown >= capacity.scalingAlarmUp || capacity.scalingAlarmDuration < 1)) {
            throw new FentatraException("Invalid capacity: " + descriptor + " (the scale-in threshold must be below the scale-out threshold and the duration at least 1 second)");
        }
        return capacity;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public int getInstanceMin() {
        return instanceMin;
    }

    public int getInstanceMax() {
        return instanceMax;
    }

    public AwsInstanceType getInstanceType() {
        return instanceType;
    }

    public ScalingType getScalingType() {
        return scalingType;
    }

    public int getScalingAlarmDown() {
        return scalingAlarmDown;
    }

    public int getScalingAlarmUp() {
        return scalingAlarmUp;
    }

    public int getScalingAlarmDuration() {
        return scalingAlarmDuration;
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
