/*
 * Formats a Date as an ISO 8601 timestamp in UTC with milliseconds. Each call makes its own
 * SimpleDateFormat, since that class is not thread-safe. Locale.US keeps the digits ASCII whatever
 * the device locale.
 */
package ru.cyvavo.nine00secondssdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    /**
     * ISO 8601 in UTC with milliseconds, for example 2014-05-01T12:30:00.000Z.
     */
    public static String convertISO8601(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
