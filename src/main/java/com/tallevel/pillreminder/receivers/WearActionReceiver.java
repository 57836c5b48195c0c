/*
 * Handles the "set pill as eaten" action sent from a wearable. In a background task it marks the
 * pill for the last scheduled day as taken when one is due and not yet taken, refreshes the
 * widgets and stops the eat reminder alarm. It then clears the notification and sends a local
 * PILL_EATEN broadcast, whether or not anything was saved.
 */
package com.tallevel.pillreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.Note;

import app.alarms.AlarmScheduler;
import app.alarms.PillDates;

import tasks.AsyncReceiverTask;

import widgets.AppWidgetAlarmScheduler;

import java.util.Calendar;

/**
 * WearActionReceiver takes care of wear events
 */
public class WearActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        new WearTask(context, intent, result).execute();
    }

    private static class WearTask extends AsyncReceiverTask {
        public WearTask(Context context, Intent intent, PendingResult result) {
            super(context, intent, result);
        }

        @Override
        protected void handleIntent(Context context, Intent intent) {
            // Any other EXTRA_ACTION value, or none, makes the task do nothing.
            if ("WearActionReceiver.action.ACTION_SET_PILL_AS_EATEN".equals(intent.getStringExtra("WearActionReceiver.extra.EXTRA_ACTION"))) {
                Calendar now = PillDates.getLastScheduleMidnight(context);
                PillDates.PillType pillType = PillDates.getPillTypeForDate(context, now);

                // The note is loaded for the same last scheduled day that setTaken writes below.
                Note note = Note.load(context, now, true);

                // Only a due and untaken pill is saved, so a repeated action does not write again
                // or cancel alarms twice.
                boolean isPillPending = (pillType != PillDates.PillType.NO_PILL && !note.isTaken());
                if (isPillPending) {
                    //Save this
                    Note.setTaken(context, now, true);

                    AppWidgetAlarmScheduler.updateAppWidgets(context);
                    AlarmScheduler.cancelEatReminderAlarm(context);
                }

                // Cancels the notification posted with id 1 even when nothing was saved, so the
                // action always clears it.
                NotificationManagerCompat.from(context).cancel(1);

                // Sent only inside this process through LocalBroadcastManager, so only components
                // registered in the app can react to the change.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("WearActionReceiver.broadcast.PILL_EATEN"));
            }
        }
    }
}
