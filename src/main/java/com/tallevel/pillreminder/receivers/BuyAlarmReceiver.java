/*
 * Handles the buy alarm by first replacing it with the next buy reminder, then, in a background
 * task, upgrading stored preferences and showing the buy message notification.
 */
package com.tallevel.pillreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarms.AlarmScheduler;
import app.prefs.ReminderPrefs;
import notification.BuyMessageNotification;

import tasks.AsyncReceiverTask;

/**
 * Alarm receiver that manages calculating and showing the buy message
 */
public class BuyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The next buy alarm is scheduled in onReceive itself, before any async work, so the chain
        // continues even if the notification step fails.
        AlarmScheduler.cancelBuyAlarm(context);
        AlarmScheduler.scheduleBuyReminder(context);

        PendingResult result = goAsync();
        new BuyTask(context, intent, result).execute();
    }

    private static class BuyTask extends AsyncReceiverTask {
        public BuyTask(Context context, Intent intent, PendingResult result) {
            super(context, intent, result);
        }

        @Override
        protected void handleIntent(Context context, Intent intent) {
            // Preferences are upgraded before the notification reads them.
            ReminderPrefs.upgradePreferences(context);
            new BuyMessageNotification(context).show();
        }
    }
}
