/*
 * Checks UTC date-time formatting and parsing in DateUtils for one fixed instant given in epoch
 * milliseconds.
 */
package com.fentatra.base.util;

import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DateUtilsTest {
    @Test
    void utcDateTimesRoundTrip() {
        Date launch = new Date(1500000000000L);
        assertEquals("2017-07-14 02:40:00", DateUtils.toUtcDateTimeString(launch));
        assertEquals(launch, DateUtils.toUtcDateTime(DateUtils.toUtcDateTimeString(launch)));
        // the build timestamp of version.properties
        assertEquals(launch, DateUtils.toUtcDateTime("2017-07-14T02:40:00Z"));
        // the VHD epoch
        assertEquals(946684800000L, DateUtils.toUtcDateTimeMillis("2000-01-01 00:00:00.000").getTime());
        // The local form depends on the machine's time zone, so only its length, which matches the
        // UTC layout, is checked.
        assertEquals(19, DateUtils.toLocalDateTimeString(launch).length());
    }
}
