package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date utilities. Date-times are written yyyy-MM-dd HH:mm:ss (19 chars), in UTC or in local time.
 */
public class DateUtils {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_TIME_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";

    private DateUtils() {
    }

    public static Date addSeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static String toLocalDateTimeString(Date date) {
        return new SimpleDateFormat(DATE_TIME).format(date);
    }

    public static String toUtcDateTimeString(Date date) {
        return utc(DATE_TIME).format(date);
    }

    /**
     * Parses a UTC date-time. A 'T' in place of the space and a trailing 'Z' are accepted too, as in the
     * build timestamp of version.properties (2020-01-31T12:00:00Z).
     */
    public static Date toUtcDateTime(String dateTime) {
        return parse(dateTime.replace('T', ' ').replace("Z", ""), DATE_TIME);
    }

    public static Date toUtcDateTimeMillis(String dateTime) {
        return parse(dateTime, DATE_TIME_MILLIS);
    }

    private static Date parse(String dateTime, String pattern) {
        try {
            return utc(pattern).parse(dateTime);
        } catch (ParseException e) {
            throw new FentatraException("Invalid date-time (expected " + pattern + "): " + dateTime, e);
        }
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
