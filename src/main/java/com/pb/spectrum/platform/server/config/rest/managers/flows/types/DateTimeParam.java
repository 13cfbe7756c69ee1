/*
 * Turns a query parameter string into a Date. It tries the patterns in order and keeps the first
 * whose strict parse consumes the whole trimmed text; if none does, valueOf throws ParseException.
 * Parsing uses the JVM's default time zone.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date or date-time query parameter: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss" or
 * "yyyy-MM-dd" (the start of that day).
 */
public class DateTimeParam {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private final Date date;

    private DateTimeParam(Date date) {
        this.date = date;
    }

    public static DateTimeParam valueOf(String value) throws ParseException {
        String text = value.trim();
        for (String pattern : PATTERNS) {
            // A new format is made on each call because SimpleDateFormat keeps parse state and is
            // not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                Date date = format.parse(text);
                // parse stops once the pattern is matched and ignores anything after it, so the
                // reformatted date must be exactly as long as the input. For example, a full
                // 19-character date-time read by the date-only pattern gives back 10 characters
                // and is passed over; a one-digit month or day fails the same way.
                if (format.format(date).length() == text.length()) {
                    return new DateTimeParam(date);
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new ParseException("Unparseable date: \"" + value + "\"", 0);
    }

    public Date getDate() {
        return date;
    }
}
