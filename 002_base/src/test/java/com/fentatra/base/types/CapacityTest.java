/*
 * Checks capacity descriptors: a count or min-max, then an AWS instance type, then optionally a
 * metric with down-up thresholds and a duration. A single count gives FIXED scaling with equal min
 * and max. Malformed parts throw FentatraException, and null gives null.
 */
package com.fentatra.base.types;

import com.fentatra.base.aws.AwsInstanceType;
import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CapacityTest {
    @Test
    void fixedCapacityHasOneCount() {
        Capacity capacity = Capacity.of("5:t2.small");
        assertEquals(5, capacity.getInstanceMin());
        assertEquals(5, capacity.getInstanceMax());
        assertEquals(AwsInstanceType.T2_SMALL, capacity.getInstanceType());
        assertEquals(Capacity.ScalingType.FIXED, capacity.getScalingType());
        assertEquals("5:t2.small", capacity.getDescriptor());
        assertNull(Capacity.of(null));
    }

    @Test
    void autoScalingReadsMetricThresholdsAndDuration() {
        // cpu30-70 splits into a down alarm of 30 and an up alarm of 70. With no fourth part the
        // duration defaults to 300.
        Capacity cpu = Capacity.of("2-10:c4.large:cpu30-70");
        assertEquals(2, cpu.getInstanceMin());
        assertEquals(10, cpu.getInstanceMax());
        assertEquals(Capacity.ScalingType.CPU, cpu.getScalingType());
        assertEquals(30, cpu.getScalingAlarmDown());
        assertEquals(70, cpu.getScalingAlarmUp());
        assertEquals(300, cpu.getScalingAlarmDuration());

        // A fourth part, here 60, replaces the default duration.
        Capacity netout = Capacity.of("2-10:c4.large:netout1024-8300:60");
        assertEquals(Capacity.ScalingType.NETOUT, netout.getScalingType());
        assertEquals(8300, netout.getScalingAlarmUp());
        assertEquals(60, netout.getScalingAlarmDuration());
    }

    @Test
    void refusesMalformedCapacities() {
        // The inputs, in order: empty, count alone, type alone, unknown type, min above max, zero
        // count, down above up, unknown metric, zero duration.
        for (String bad : Arrays.asList("", "5", "t2.small", "5:t9.huge", "10-2:t2.small", "0:t2.small", "2-10:c4.large:cpu70-30", "2-10:c4.large:mem30-70", "2-10:c4.large:cpu30-70:0")) {
            assertThrows(FentatraException.class, () -> Capacity.of(bad), bad);
        }
    }
}
