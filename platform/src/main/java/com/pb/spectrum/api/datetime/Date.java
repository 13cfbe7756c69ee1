package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * A calendar date (no time of day) in the server's time zone. Prints as yyyy-MM-dd.
 */
public class Date implements Comparable<Date>, Serializable {

    private static final long serialVersionUID = 1L;

    private final LocalDate date;

    /** The date, in the server's time zone, of an instant. */
    public Date(long timeInMilliSeconds) {
        this.date = Instant.ofEpochMilli(timeInMilliSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** month runs from 1 to 12. */
    public Date(int year, int month, int day) {
        this.date = LocalDate.of(year, month, day);
    }

    private Date(LocalDate date) {
        this.date = date;
    }

    /** Parses yyyy-MM-dd. */
    public static Date valueOf(String value) {
        try {
            return new Date(LocalDate.parse(value.trim()));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid date: " + value, e);
        }
    }

    /** The start of the day in the server's time zone. */
    public long getTimeInMilliSeconds() {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The number of days from this date to the other (negative if the other is earlier). */
    public long daysBetween(Date other) {
        return ChronoUnit.DAYS.between(date, other.date);
    }

    LocalDate toLocalDate() {
        return date;
    }

    @Override
    public int compareTo(Date other) {
        return date.compareTo(other.date);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Date && date.equals(((Date) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
