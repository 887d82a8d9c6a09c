/*
 * Returns the current UTC offset, such as +0100, using the formatter's default time zone; the UTC
 * calendar only supplies the current instant.
 */
package com.valtenor.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class BCTimeZoneUtils {

    static Locale LOCALE = Locale.getDefault();
    static TimeZone UTC  = TimeZone.getTimeZone("UTC");

    public static String getUtcOffset() {
        Calendar calendar = Calendar.getInstance(UTC, LOCALE);
        return new SimpleDateFormat("Z", LOCALE).format(calendar.getTime());
    }
}
