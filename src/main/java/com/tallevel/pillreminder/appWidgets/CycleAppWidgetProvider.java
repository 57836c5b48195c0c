/*
 * Keeps the cycle widget current: every update request enqueues CycleAppWidgetUpdateWorker for the
 * given ids through AppWidgetAlarmScheduler and registers periodic work under that worker's name,
 * so the provider itself draws nothing.
 */
package com.tallevel.pillreminder.appWidgets;

import widgets.AppWidgetAlarmScheduler;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.tallevel.pillreminder.workers.CycleAppWidgetUpdateWorker;

public class CycleAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        AppWidgetAlarmScheduler.enqueueUpdate(context, appWidgetIds, CycleAppWidgetUpdateWorker.class, "CycleAppWidgetUpdateWorker");
        AppWidgetAlarmScheduler.schedulePeriodicUpdate(context, CycleAppWidgetUpdateWorker.class, "CycleAppWidgetUpdateWorker");
    }
}
