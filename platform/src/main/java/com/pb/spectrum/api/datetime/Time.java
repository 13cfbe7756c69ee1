/*
 * Immutable time of day, held as milliseconds since midnight in the range 0 to 86,399,999. Every
 * public constructor and valueOf end in the long constructor, which wraps the value into that
 * range. Printing shows hours, minutes and seconds, and adds a three-digit fraction only when it
 * is nonzero.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

/**
 * A time of day with millisecond precision. Prints as HH:mm:ss, with .SSS when it has
 * milliseconds.
 */
public class Time implements Comparable<Time>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private final long millisOfDay;

    /** The time of day of a millisecond count, taken modulo one day. */
    public Time(long millis) {
        // floorMod keeps the result non-negative: -1 becomes 86,399,999 (23:59:59.999), and
        // 90,000,000 becomes 3,600,000 (01:00:00).
        this.millisOfDay = Math.floorMod(millis, MILLIS_PER_DAY);
    }

    public Time(int hour, int minute, double second) {
        // Seconds are rounded to the millisecond, and values out of range wrap instead of failing.
        // For example, (1, 30, 15.2506) gives 3,600,000 + 1,800,000 + 15,251 = 5,415,251.
        this(hour * 3600000L + minute * 60000L + Math.round(second * 1000));
    }

    /** Parses HH:mm:ss or HH:mm:ss.SSS. */
    public static Time valueOf(String value) {
        try {
            // Dividing nanoseconds by one million drops the digits below a millisecond.
            return new Time(LocalTime.parse(value.trim()).toNanoOfDay() / 1000000L);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid time: " + value, e);
        }
    }

    public long getMillisOfDay() {
        return millisOfDay;
    }

    LocalTime toLocalTime() {
        // millisOfDay is below one day, so the nanosecond count stays within what LocalTime
        // accepts.
        return LocalTime.ofNanoOfDay(millisOfDay * 1000000L);
    }

    @Override
    public int compareTo(Time other) {
        return Long.compare(millisOfDay, other.millisOfDay);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && millisOfDay == ((Time) o).millisOfDay;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millisOfDay);
    }

    @Override
    public String toString() {
        long ms = millisOfDay % 1000;
        long s = millisOfDay / 1000;
        // For 5,415,251: ms is 251 and s is 5415, so the text is "01:30:15.251".
        String text = String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        return ms == 0 ? text : text + String.format(".%03d", ms);
    }
}
