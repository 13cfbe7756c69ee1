package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

/**
 * An instant with millisecond precision, read and printed in the server's time zone as
 * yyyy-MM-dd HH:mm:ss (with .SSS when it has milliseconds).
 */
public class DateTime implements Comparable<DateTime>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long timeInMilliSeconds;

    public DateTime(long timeInMilliSeconds) {
        this.timeInMilliSeconds = timeInMilliSeconds;
    }

    /** The time of day on the date, in the server's time zone. */
    public DateTime(Date date, Time time) {
        this(LocalDateTime.of(date.toLocalDate(), time.toLocalTime()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** Parses yyyy-MM-dd HH:mm:ss[.SSS] (a 'T' may stand for the space). */
    public static DateTime valueOf(String value) {
        try {
            LocalDateTime local = LocalDateTime.parse(value.trim().replace(' ', 'T'));
            return new DateTime(local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid date-time: " + value, e);
        }
    }

    public long getTimeInMilliSeconds() {
        return timeInMilliSeconds;
    }

    @Override
    public int compareTo(DateTime other) {
        return Long.compare(timeInMilliSeconds, other.timeInMilliSeconds);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && timeInMilliSeconds == ((DateTime) o).timeInMilliSeconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timeInMilliSeconds);
    }

    @Override
    public String toString() {
        LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeInMilliSeconds), ZoneId.systemDefault());
        Time time = new Time(local.toLocalTime().toNanoOfDay() / 1000000L);
        return local.toLocalDate() + " " + time;
    }
}
