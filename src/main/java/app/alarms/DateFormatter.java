/*
 * Builds the notification and dialog texts from string resources, from the stored notification
 * title and text, and from the cycle numbers of PillDates. The eat texts prefer the user's stored
 * values and fall back to the resource defaults. The sub texts of both notifications, and the
 * formatted info title, all come from getTitle, so they always show the same day count.
 */
package app.alarms;

import android.content.Context;

import com.tallevel.pillreminder.R;

import java.util.Calendar;

import app.prefs.PrefUtil;
import app.util.DateTimeUtil;

/**
 * The texts of the reminder notifications and of the eat and cycle info dialogs.
 */
public class DateFormatter {

    /**
     * Stored as notificationTitle by ReminderPrefs.upgradePreferences; the user may change it in
     * the settings.
     */
    public static String getDefaultNotificationTitle(Context context) {
        return context.getString(R.string.eat_notification_default_title);
    }

    public static String getDefaultNotificationText(Context context) {
        return context.getString(R.string.eat_notification_default_text);
    }

    public static String getEatMessageTitle(Context context) {
        // The default is read from resources on every call, even when a stored title exists,
        // because the argument is evaluated before the lookup.
        return PrefUtil.getString(context, "notificationTitle", getDefaultNotificationTitle(context));
    }

    public static String getEatMessageText(Context context) {
        return PrefUtil.getString(context, "notificationText", getDefaultNotificationText(context));
    }

    public static String getEatMessageSubText(Context context) {
        return getTitle(context);
    }

    public static String getBuyMessageTitle(Context context) {
        return context.getString(R.string.buy_notification_title);
    }

    /**
     * Names the day the next pack starts.
     */
    public static String getBuyMessageText(Context context) {
        // The start date comes from PillDates.getCycleStartDate and is written in the user's date
        // style by DateTimeUtil.
        return String.format(context.getString(R.string.buy_notification_text), DateTimeUtil.formatDate(PillDates.getCycleStartDate(context).getTime(), context));
    }

    public static String getBuyMessageSubText(Context context) {
        return getTitle(context);
    }

    public static String formatTitle(Context context) {
        return getEatMessageTitle(context);
    }

    /**
     * Asks whether the pill of the given day was taken, with its day of the cycle.
     */
    public static String formatMessage(Context context, Calendar calendar) {
        // The format receives three values in this order: the formatted date, that day's cycle
        // number and the cycle length.
        return String.format(context.getString(R.string.eat_dialog_message), DateTimeUtil.formatDate(calendar.getTime(), context),
                PillDates.getCycleDayNumber(context, calendar), PillDates.getCycleLength(context));
    }

    /**
     * Today's day of the cycle, for example "Day 5 of 28".
     */
    public static String getTitle(Context context) {
        return String.format(context.getString(R.string.cycle_day_of), PillDates.getCurrentCycleDay(context), PillDates.getCycleLength(context));
    }

    public static String getStartDayMessage(Context context) {
        return context.getString(R.string.cycle_start_day_message);
    }

    public static String getEndDayMessage(Context context) {
        return context.getString(R.string.cycle_end_day_message);
    }

    public static String getCycleMessage(Context context) {
        // Days left, today included: with a 28-day cycle on day 5, 28 - 5 + 1 = 24.
        return String.format(context.getString(R.string.cycle_middle_day_message), PillDates.getCycleLength(context) - PillDates.getCurrentCycleDay(context) + 1);
    }
}
