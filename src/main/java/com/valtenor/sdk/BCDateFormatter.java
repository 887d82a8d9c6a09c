package com.valtenor.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date text format of the API: ISO-8601 in UTC with milliseconds, e.g.
 * "2024-05-01T13:45:00.000Z". Used for query parameters and, through DateAdapters, for dates in
 * JSON bodies.
 */
class BCDateFormatter {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own.
     */
    private static final ThreadLocal<SimpleDateFormat> FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
            // The time zone is UTC, so the literal 'Z' in the pattern is accurate.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    /**
     * A null date gives null.
     */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        // Formatting always uses this thread's instance.
        return FORMAT.get().format(date);
    }

    public static Date parse(String text) throws ParseException {
        // Parsing is lenient by default, so month 13 rolls into the next year. An offset such as
        // "+02:00" is not read.
        return FORMAT.get().parse(text);
    }
}
