/*
 * Converts between epoch times, formatted strings and Calendar or Date objects, and classifies
 * program items against the current time. Parsing and formatting use the device time zone unless a
 * zone is passed in. Item times and convertShortDate input are in seconds and are scaled to
 * milliseconds.
 */
package com.zenredor.util;

import android.text.format.DateUtils;
import android.util.Log;

import at.intros.api.models.EventProgramItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {
    public static String convertDate(long date) {
        try {
            // Uses the device time zone and default locale, and the time comes before the date in
            // the output.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MM/dd/yyyy");
            return sdf.format(new Date(date));
        } catch (Exception e) {
            return "00/00/0000 00:00";
        }
    }

    public static String convertShortDate(long date) {
        try {
            Calendar mCalendar = Calendar.getInstance();
            TimeZone mTimeZone = mCalendar.getTimeZone();
            Log.d("Time zone: ", mTimeZone.getDisplayName());
            Date mDate = new Date(date * 1000);
            // isToday receives the same millisecond value used for the Date, so the two checks
            // use the same units.
            SimpleDateFormat sdf = DateUtils.isToday(date * 1000) ? new SimpleDateFormat("dd. MM") : new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(mTimeZone);
            return sdf.format(mDate);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Converts a string date emitted from the server to a long number representing day, month, year, hour, minute and second.
     *
     * @param stringDate the date as a string
     */
    public static long convertStringDateToLong(String stringDate) {
        try {
            long date = 0;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // No zone is set, so the string is read as device local time. A null or unparseable
            // string is caught below and yields 0.
            date = sdf.parse(stringDate).getTime();
            return date;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isInPast(EventProgramItem item) {
        // The 1000L factor forces long arithmetic when seconds are scaled to milliseconds.
        return System.currentTimeMillis() > item.getDateEnd() * 1000L;
    }

    public static boolean isHappeningNow(EventProgramItem item) {
        // Both bounds are strict. At the exact start or end millisecond, an item counts as none of
        // past, now or future.
        return (item.getDateStart() * 1000L < System.currentTimeMillis() && item.getDateEnd() * 1000L > System.currentTimeMillis());
    }

    public static boolean isInFuture(EventProgramItem item) {
        return System.currentTimeMillis() < item.getDateStart() * 1000L;
    }

    public static Calendar stringToCalendar(String dateS) throws ParseException {
        Calendar calendar = GregorianCalendar.getInstance();
        // Unlike the other parsers here, a failure reaches the caller as a ParseException. The
        // device time zone applies.
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateS));
        return calendar;
    }

    public static Date stringToDateDateAndTime(String timeStamp, String timeZoneString) {
        if (timeStamp == null) {
            Log.e("stringToDateDateAndTime", "Input time is null, returning null");
            return null;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (timeZoneString != null)
                sdf.setTimeZone(TimeZone.getTimeZone(timeZoneString));
            // Null input gives null, but a malformed string gives the current time, so a caller
            // cannot tell a parse failure from a real current timestamp.
            return sdf.parse(timeStamp);

        } catch (Exception e) {
            return new Date(System.currentTimeMillis()); // format exception, return current date an time
        }
    }
}
