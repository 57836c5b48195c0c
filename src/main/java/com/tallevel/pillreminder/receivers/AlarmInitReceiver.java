/*
 * Reacts to system broadcasts, while reminders are active, by rescheduling the app's alarms. On a
 * time zone change, when the setting is on and a previous zone is known, it shifts the stored
 * reminder hour by the difference between the old and new zone offsets, reschedules the alarms,
 * shows a notice and fires EatAlarmReceiver. On boot, or on Android 12 and later when exact-alarm
 * permission is granted again, it reschedules the alarms and fires EatAlarmReceiver. The work runs
 * in an AsyncReceiverTask so it can continue after onReceive returns.
 */
package com.tallevel.pillreminder.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.alarms.AlarmScheduler;
import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;
import app.util.AppUtil;
import notification.TimeZoneChangedNotification;
import com.tallevel.pillreminder.preferences.ui.TimePreference;

import tasks.AsyncReceiverTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Receiver that takes care of scheduling pending alarms
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtil.doNothing("BootCompletedReceiver -> onReceive: " + (intent != null ? intent.getAction() : ""));
        // The PendingResult from goAsync is passed to the task so the broadcast can stay alive
        // after onReceive returns.
        PendingResult result = goAsync();
        new InitTask(context, intent, result).execute();
    }

    private static class InitTask extends AsyncReceiverTask {
        public InitTask(Context context, Intent intent, PendingResult result) {
            super(context, intent, result);
        }

        @Override
        protected void handleIntent(Context context, Intent intent) {
            // When reminders are not active, no alarms are rescheduled for any action.
            if (!ReminderPrefs.isActive(context)) return;

            //check timezone
            boolean timeZoneAdjustmentEnabled = PrefUtil.getBoolean(context,
                    "timeZoneAdjustment", false);
            if (timeZoneAdjustmentEnabled && intent != null
                    && Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                AppUtil.doNothing("TIMEZONE CHANGED: " + TimeZone.getDefault().getID());

                // "--none--" is not a time zone ID, so the first change with nothing stored only
                // records the zone and skips the adjustment below.
                String prevTimeZoneID = PrefUtil.getString(context,
                        "lastTimezone", "--none--");
                String currentTimeZoneID = TimeZone.getDefault().getID();
                // The new zone is stored before the adjustment, so a repeated broadcast for the
                // same zone does nothing.
                if (currentTimeZoneID != null && currentTimeZoneID.length() > 0
                        && !currentTimeZoneID.equals(prevTimeZoneID)) {
                    PrefUtil.putString(context, "lastTimezone",
                            currentTimeZoneID);
                    if (Arrays.asList(TimeZone.getAvailableIDs()).contains(
                            prevTimeZoneID)) {
                        // Both offsets are taken at the reminder's own instant, so daylight saving
                        // at that time is counted. With an old offset of +2 h and a new one of +3
                        // h, 7200000 ms is subtracted and 10800000 ms added, a net +1 h, so 08:00
                        // becomes 09:00.
                        Calendar reminderTimeCal = ReminderPrefs
                                .getReminderTime(context).toCalendar();

                        // Adjust time
                        reminderTimeCal.add(
                                Calendar.MILLISECOND,
                                -TimeZone.getTimeZone(prevTimeZoneID)
                                        .getOffset(
                                                reminderTimeCal
                                                        .getTimeInMillis())
                                        + TimeZone.getTimeZone(
                                        currentTimeZoneID).getOffset(
                                        reminderTimeCal.getTimeInMillis()));


                        // Only the hour and minute are stored back under "hour"; the date part of
                        // the adjusted calendar is dropped.
                        PrefUtil.putString(
                                context,
                                "hour",
                                new TimePreference.TimeOfDay(reminderTimeCal
                                        .get(Calendar.HOUR_OF_DAY),
                                        reminderTimeCal
                                                .get(Calendar.MINUTE))
                                        .toString());

                        // Alarms are rescheduled after the new hour is stored so they use the
                        // adjusted time.
                        AlarmScheduler.rescheduleAllAlarms(context);

                        new TimeZoneChangedNotification(context).show();

                        //run the eat alarm receiver so it reschedules itself
                        context.sendBroadcast(new Intent(context, EatAlarmReceiver.class));
                    }
                }
            }

            //Schedule alarms
            if (intent != null && (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && //A S -> android 12
                            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(intent.getAction()) &&
                            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms())
            ))
            {
                // Runs on boot, or on Android 12 and later when exact-alarm permission changed and
                // can now be used; any other action skips this step.
                AlarmScheduler.rescheduleAllAlarms(context);

                //run the eat alarm receiver so it reschedules itself
                context.sendBroadcast(new Intent(context, EatAlarmReceiver.class));
            }
        }
    }
}
