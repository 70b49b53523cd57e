/*
 * Turns server date-time text into a Date by trying a list of patterns in order, and formats dates
 * back with the first pattern.
 */
package com.pelvivio.runner.dataset.retrofit.jsonutils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the ISO 8601 date-times the dataset server sends, e.g. "2018-01-02T08:30:00.000Z",
 * "2018-01-02T08:30:00-05:00" or "2018-01-02". A time without zone is taken as UTC. Null, empty or
 * unparseable text gives null rather than an error.
 */
public final class DatetimeParser {

    static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * Longest patterns first matters: parse stops once a pattern is satisfied and ignores trailing
     * text, so with yyyy-MM-dd first, 2018-01-02T08:30:00Z would lose its time and come back as
     * midnight UTC.
     */
    private static final String[] PATTERNS = {
            ISO8601_PATTERN,
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DatetimeParser() {
    }

    public static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PATTERNS) {
            // A new formatter per attempt, since SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict mode rejects out-of-range parts such as month 13 instead of rolling them into
            // the next year.
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // Text that matches no pattern ends here, e.g. 02/01/2018.
        return null;
    }

    /**
     * Formats a date in UTC with milliseconds, e.g. "2018-01-02T08:30:00.000Z".
     */
    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(ISO8601_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
