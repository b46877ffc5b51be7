/*
 * Parses and reformats date strings with SimpleDateFormat and counts calendar days between dates.
 * formatDateFromString runs a string through formatStringDateFromString and parses the result
 * again with the output pattern. daysBetween first strips both dates to midnight with getDatePart
 * and then counts the days between them.
 */
package com.zenredor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {

    public static String formatStringDateFromString(String pattern, String output, String timeZoneString, String dateString) {
        String formattedDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        // A null zone leaves both formats on the device default. Otherwise parsing and output
        // share one zone, so the wall-clock fields pass through unshifted.
        if(timeZoneString != null)
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneString));

        SimpleDateFormat outputFormat = new SimpleDateFormat(output);

        if(timeZoneString != null)
            outputFormat.setTimeZone(TimeZone.getTimeZone(timeZoneString));

        Date date = null;
        try {
            date = sdf.parse(dateString);
            formattedDate = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    public static Date formatDateFromString(String pattern, String output, String timeZoneString, String dateString) {
        Date date = null;
        String formattedDate = formatStringDateFromString(pattern, output, timeZoneString, dateString);

        SimpleDateFormat sdf = new SimpleDateFormat(output);

        if(timeZoneString != null)
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneString));

        try {
            // Fields missing from the output pattern are lost here. With output "HH:mm", the
            // result lands on the epoch day at that time. An empty string from a failed first
            // parse also fails here and ends as Date(0).
            date = sdf.parse(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date(0);
        }

        return date;
    }

    public static long daysBetween(Date startDate, Date endDate) {

        long daysBetween = 0;

        Calendar bottomCal = getDatePart(startDate);
        Calendar topCal = getDatePart(endDate);

        // Each pass moves one day, so the count equals the number of midnights crossed. It is 0
        // when endDate falls on or before startDate's day, and the loop runs once per day counted.
        while (bottomCal.before(topCal)) {
            bottomCal.add(Calendar.DATE, 1);
            daysBetween += 1;
        }

        return daysBetween;
    }

    public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);            // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }
}
