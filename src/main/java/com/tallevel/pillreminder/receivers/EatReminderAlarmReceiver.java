/*
 * Handles repeating eat reminder alarms: it schedules the next reminder at once, then in a
 * background task shows the eat notification again while the pill for the last scheduled day is
 * still due and not eaten.
 */
package com.tallevel.pillreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarms.AlarmScheduler;
import app.alarms.PillDates;
import app.prefs.ReminderPrefs;
import notification.EatMessageNotification;

import app.data.Note;

import tasks.AsyncReceiverTask;

import java.util.Calendar;

/**
 * Receive eat reminder alarms and show the eat message
 */
public class EatReminderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Rescheduling happens before the check, so the reminder keeps repeating until the task
        // below cancels it.
        AlarmScheduler.cancelEatReminderAlarm(context);
        AlarmScheduler.scheduleEatReminder(context);

        PendingResult result = goAsync();
        new EatReminderTask(context, intent, result).execute();
    }

    private static class EatReminderTask extends AsyncReceiverTask {
        public EatReminderTask(Context context, Intent intent, PendingResult result) {
            super(context, intent, result);
        }

        @Override
        protected void handleIntent(Context context, Intent intent) {
            ReminderPrefs.upgradePreferences(context);

            Calendar now = PillDates.getLastScheduleMidnight(context);

            PillDates.PillType pillType = PillDates.getPillTypeForDate(context, now);

            if (!(pillType == PillDates.PillType.NO_PILL || Note.isEatenOn(context, now))) {
                new EatMessageNotification(context).show();
            } else {
                // Once there is no pill that day or it has been eaten, the alarm just scheduled is
                // cancelled and the repeats stop.
                AlarmScheduler.cancelEatReminderAlarm(context);
            }

        }
    }
}
