/*
 * Static helpers that convert between epoch milliseconds, Date objects and strings in a few fixed
 * patterns: compact UTC stamps, ISO 8601 with milliseconds, and slash-separated date-times. Every
 * call builds a fresh SimpleDateFormat, so no formatter is shared between threads. Parse failures
 * are caught here and never reach the caller. Depending on the method, the caller gets null, -1 or
 * the current time instead.
 */
package com.hp.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static String logTag = DateUtils.class.getSimpleName();

    /**
     * Formats in the device's default time zone on a 24-hour clock, so a time just after one in
     * the afternoon comes out as 13:05:09; the date part is dropped.
     */
    public static String formatTimeOfDay(long millis) {
        Calendar instance = Calendar.getInstance(Locale.ENGLISH);
        instance.setTimeInMillis(millis);
        instance.setTimeZone(TimeZone.getDefault());
        return android.text.format.DateFormat.format("HH:mm:ss", instance).toString();
    }

    /**
     * Expects eight date digits, a literal T and six time digits, read as UTC; any mismatch prints
     * the stack trace and returns null.
     */
    public static Date parseCompactUtc(String dateStr) {
        Date date = null;
        try {
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", new Locale("en", "GB"));
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = utcFormat.parse(dateStr);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return date;
    }

    /**
     * Writes the same pattern that parseCompactUtc reads, so the two round-trip to whole seconds
     * and any milliseconds are lost.
     */
    public static String formatCompactUtc(long millis) {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", new Locale("en", "GB"));
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcFormat.format(new Date(millis));
    }

    /**
     * The returned formatter has no time zone set, so the caller picks one, as formatIsoUtc does
     * by forcing UTC.
     */
    public static DateFormat createIsoFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", new Locale("en", "GB"));
    }

    public static String formatIsoUtc(long millis) {
        DateFormat isoFormat = createIsoFormatter();
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(millis);
        return isoFormat.format(instance.getTime());
    }

    /**
     * Writes a literal Z instead of a computed offset, which matches the text only because the
     * zone is forced to UTC on the next line.
     */
    public static String formatIsoMillisUtc(long millis) {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Locale("en", "GB"));
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(millis);
        return utcFormat.format(instance.getTime());
    }

    /**
     * Returns -1 when parsing fails for any reason, including null input, so -1 doubles as the
     * error value.
     */
    public static long parseIsoMillis(String dateStr) {
        long millis = -1L;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Locale("en", "GB"));
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            millis = format.parse(dateStr).getTime();
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return millis;
    }

    public static String formatSlashDateTime(Date date) {
        SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", new Locale("en", "GB"));
        return slashDateFormat.format(date);
    }

    /**
     * Starts from the current time and keeps it when the text does not match, after logging a
     * warning, so a failed parse cannot be told from "now" by the result alone.
     */
    public static Date parseSlashDateTime(String dateStr) {
        Date date = new Date();
        try {
            SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", new Locale("en", "GB"));
            date = slashDateFormat.parse(dateStr);
        } catch (ParseException e) {
            Logger.warn(logTag, "Incorrect Date format. Parse Exception : " + e.toString());
            e.printStackTrace();
        }

        return date;
    }
}
