/*
 * Runs after a pill's taken state changes; it only redraws the widgets, through
 * AppWidgetAlarmScheduler.
 */
package app.reminders;

import android.content.Context;

import widgets.AppWidgetAlarmScheduler;

/**
 * What follows a change of a pill's state. The callers reschedule or cancel the eat reminder
 * themselves.
 */
public class ReminderManager {

    public static void refresh(Context context) {
        // The widgets show the taken state.
        AppWidgetAlarmScheduler.updateAppWidgets(context);
    }
}
