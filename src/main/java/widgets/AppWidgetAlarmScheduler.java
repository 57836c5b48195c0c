/*
 * Sends all widget redraws through WorkManager. updateAppWidgets and enqueueUpdate both lead to
 * enqueueUpdateWithData, which adds the widget ids to the caller's data and enqueues one-time work
 * named workerName + ".update". schedulePeriodicUpdate enqueues hourly work under the bare
 * workerName, so a worker's periodic request and its one-time queue never replace each other.
 * getAppWidgetIds maps a worker class to its provider to find the ids.
 */
package widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.tallevel.pillreminder.appWidgets.CalendarAppWidgetProvider;
import com.tallevel.pillreminder.appWidgets.CycleAppWidgetProvider;
import com.tallevel.pillreminder.workers.CalendarAppWidgetUpdateWorker;
import com.tallevel.pillreminder.workers.CycleAppWidgetUpdateWorker;

import java.util.concurrent.TimeUnit;

/**
 * Hands widget redraws to the widget workers through WorkManager. Each request carries the ids of
 * the widgets to redraw under "appWidgetIds".
 */
public class AppWidgetAlarmScheduler {

    /**
     * Redraws every cycle and calendar widget.
     */
    public static void updateAppWidgets(Context context) {
        // The ids are looked up at call time, so only widgets placed at this moment are redrawn.
        enqueueUpdate(context, getAppWidgetIds(context, CycleAppWidgetUpdateWorker.class), CycleAppWidgetUpdateWorker.class, "CycleAppWidgetUpdateWorker");
        enqueueUpdate(context, getAppWidgetIds(context, CalendarAppWidgetUpdateWorker.class), CalendarAppWidgetUpdateWorker.class, "CalendarAppWidgetUpdateWorker");
    }

    public static void enqueueUpdate(Context context, int[] appWidgetIds, Class<? extends ListenableWorker> workerClass, String workerName) {
        // Data.EMPTY adds nothing, so the worker receives only the ids.
        enqueueUpdateWithData(context, appWidgetIds, workerClass, workerName, Data.EMPTY);
    }

    /**
     * Requests of one worker run one after another, so month steps of the calendar widget are
     * applied in order.
     */
    public static void enqueueUpdateWithData(Context context, int[] appWidgetIds, Class<? extends ListenableWorker> workerClass, String workerName, Data data) {
        // The ids are put after putAll, so an "appWidgetIds" key already in data is overwritten by
        // the ids passed here.
        Data inputData = new Data.Builder().putAll(data).putIntArray("appWidgetIds", appWidgetIds).build();

        // APPEND_OR_REPLACE chains the new request behind any unfinished one of the same name. If
        // the earlier request failed or was cancelled, the new one starts a fresh chain instead of
        // inheriting that outcome.
        WorkManager.getInstance(context).enqueueUniqueWork(workerName + ".update", ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(workerClass).setInputData(inputData).build());
    }

    /**
     * Redraws every widget of the worker's provider each hour, the first time an hour from now.
     * Replacing the earlier request picks up widgets added since.
     */
    public static void schedulePeriodicUpdate(Context context, Class<? extends ListenableWorker> workerClass, String workerName) {
        // The ids are fixed when the request is built; widgets added later are picked up only when
        // this method is called again.
        Data inputData = new Data.Builder().putIntArray("appWidgetIds", getAppWidgetIds(context, workerClass)).build();

        // REPLACE cancels the existing periodic request of this name, so each call restarts the
        // one-hour initial delay.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(workerName, ExistingPeriodicWorkPolicy.REPLACE,
                new PeriodicWorkRequest.Builder(workerClass, 1, TimeUnit.HOURS).setInitialDelay(1, TimeUnit.HOURS).setInputData(inputData).build());
    }

    private static int[] getAppWidgetIds(Context context, Class<? extends ListenableWorker> workerClass) {
        // Every worker class other than CycleAppWidgetUpdateWorker maps to the calendar provider.
        Class<?> providerClass = workerClass == CycleAppWidgetUpdateWorker.class ? CycleAppWidgetProvider.class : CalendarAppWidgetProvider.class;

        // When no widget of that provider is placed, the result is an empty array, and the work is
        // still enqueued with it.
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
    }
}
