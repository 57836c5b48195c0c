/*
 * Handles the daily eat alarm: it schedules the next one at once, then in a background task
 * records that it ran, upgrades preferences and finds the pill type for the last scheduled
 * midnight. Only when a pill is due that day and not yet marked eaten does it show the eat
 * notification, restart the eat reminder alarm and refresh the reminder dialogs.
 */
package com.tallevel.pillreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarms.AlarmScheduler;
import app.alarms.EatAlarmState;
import app.alarms.PillDates;
import app.alarms.ReminderDialogs;
import app.prefs.ReminderPrefs;
import notification.EatMessageNotification;

import app.data.Note;

import tasks.AsyncReceiverTask;

import java.util.Calendar;

/**
 * Alarm receiver that manages calculating and showing the eat message
 */
public class EatAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Cancelling before scheduling keeps a single pending eat alarm.
        AlarmScheduler.cancelEatAlarm(context);
        AlarmScheduler.scheduleNextEatAlarm(context);

        PendingResult result = goAsync();
        new EatTask(context, intent, result).execute();
    }

    private static class EatTask extends AsyncReceiverTask {
        public EatTask(Context context, Intent intent, PendingResult result) {
            super(context, intent, result);
        }

        @Override
        protected void handleIntent(Context context, Intent intent) {
            // Marked as executed before the checks below, so it is recorded even on days with no
            // pill.
            EatAlarmState.markEatAlarmExecuted(context);

            ReminderPrefs.upgradePreferences(context);

            // The day is taken from the last scheduled midnight, not the current clock, so an
            // alarm that runs late still checks the day it was meant for.
            Calendar now = PillDates.getLastScheduleMidnight(context);

            PillDates.PillType pillType = PillDates.getPillTypeForDate(context, now);

            // Both a no-pill day and an already eaten pill skip the notification and leave the
            // reminder alarm as it is.
            if (!(pillType == PillDates.PillType.NO_PILL || Note.isEatenOn(context, now))) {
                new EatMessageNotification(context).show();
                AlarmScheduler.cancelEatReminderAlarm(context);
                AlarmScheduler.scheduleEatReminder(context);
                ReminderDialogs.getReminderDialogs(context).refresh(context);
            }
        }
    }
}
