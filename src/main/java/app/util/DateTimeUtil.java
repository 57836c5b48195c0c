/*
 * Builds, shifts and formats java.util.Calendar and Date values in the default time zone. Several
 * builders end in setTimeOfDay, which zeroes the seconds and milliseconds.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class DateTimeUtil {
    /**
     * Counts calendar days through Joda LocalDate, so times of day are ignored: Jan 1 23:00 to Jan
     * 2 01:00 gives 1, and a d2 before d1 gives a negative count.
     */
    public static int daysBetween(Date d1, Date d2){
        return Days.daysBetween(LocalDate.fromDateFields(d1), LocalDate.fromDateFields(d2)).getDays();
    }

    /**
     * Minutes and seconds keep their old values: Mar 30 08:15 with days 2 and hour 9 becomes Apr 1
     * 09:15.
     */
    public static void addDaysAtHour(Calendar calendar, int days, int hour){
        // Shift the days from noon, then set the requested hour
        calendar.set(Calendar.HOUR_OF_DAY, 12);

        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
    }

    public static Calendar todayAt(int hour, int minute){
        Calendar now = Calendar.getInstance();

        setTimeOfDay(now, hour, minute);

        return now;
    }

    /**
     * Returns a new Calendar and leaves the argument unchanged.
     */
    public static Calendar withTimeOfDay(Calendar calendar, int hour, int minute){
        return dateAt(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), hour, minute);
    }

    /**
     * Month is zero-based as in Calendar.MONTH. The lenient Calendar rolls overflowing days
     * forward, so month 1 with day 30 in 2023 gives March 2.
     */
    public static Calendar dateAt(int year, int month, int day, int hour, int minute){
        Calendar result = Calendar.getInstance();
        result.set(Calendar.MONTH, month);
        result.set(Calendar.YEAR, year);
        result.set(Calendar.DATE, day);

        setTimeOfDay(result, hour, minute);

        return result;
    }

    public static Calendar fromMillis(long millis){
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(millis);

        return result;
    }

    public static Calendar fromDate(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return  calendar;
    }

    public static void setTimeOfDay(Calendar calendar, int hour, int minute){
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Both parts follow the device's locale and its 12- or 24-hour setting.
     */
    public static String formatDateTime(Date date, Context context) {
        return formatDate(date, context) + " " + formatTime(date, context);
    }

    public static String formatDate(Date date, Context context){
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String formatTime(Date date, Context context) {
        return DateFormat.getTimeFormat(context).format(date);
    }
}
