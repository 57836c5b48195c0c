/*
 * Handles the widget refresh alarm by scheduling the next refresh and then updating every app
 * widget.
 */
package com.tallevel.pillreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarms.AlarmScheduler;

import widgets.AppWidgetAlarmScheduler;

/**
 * Receives widget refresh alarm
 */
public class UpdateAppWidgetsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Cancel then schedule, so only one refresh alarm stays pending and the refreshes go on.
        AlarmScheduler.cancelWidgetRefreshAlarm(context);
        AlarmScheduler.scheduleWidgetRefresh(context);

        //Update all app widget instances
        AppWidgetAlarmScheduler.updateAppWidgets(context);
    }
}
