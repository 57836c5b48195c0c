/*
 * Drives the calendar home-screen widget by handing all drawing to CalendarAppWidgetUpdateWorker
 * through AppWidgetAlarmScheduler. Regular updates enqueue a run for the given ids and register
 * periodic work under one shared worker name. Month navigation broadcasts enqueue a run that
 * carries the action as input data. Deleting widgets drops their stored calendar state in
 * ReminderPrefs.
 */
package com.tallevel.pillreminder.appWidgets;

import widgets.AppWidgetAlarmScheduler;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import app.prefs.ReminderPrefs;

import com.tallevel.pillreminder.workers.CalendarAppWidgetUpdateWorker;

public class CalendarAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Each removed id is cleared on its own, so widgets still on screen keep their state.
        for(int appWidgetId:appWidgetIds){
            ReminderPrefs.clearCalendar(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate and onDeleted; only
        // the two month actions are handled below.
        super.onReceive(context, intent);

        String action = intent.getAction();

        if ("com.tallevel.pillreminder.calendarWidget.prevMonth".equals(action) ||
                "com.tallevel.pillreminder.calendarWidget.nextMonth".equals(action)) {
            int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
            // Only the action is passed on; the other two inputs are left null.
            Data updateData = CalendarAppWidgetUpdateWorker.buildInputData(action, null, null);
            AppWidgetAlarmScheduler.enqueueUpdateWithData(context, appWidgetIds, CalendarAppWidgetUpdateWorker.class, "CalendarAppWidgetUpdateWorker", updateData);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        AppWidgetAlarmScheduler.enqueueUpdate(context, appWidgetIds, CalendarAppWidgetUpdateWorker.class, "CalendarAppWidgetUpdateWorker");
        AppWidgetAlarmScheduler.schedulePeriodicUpdate(context, CalendarAppWidgetUpdateWorker.class, "CalendarAppWidgetUpdateWorker");
    }
}
