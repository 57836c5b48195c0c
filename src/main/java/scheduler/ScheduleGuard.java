/*
 * Holds one static check. It looks up, without creating it, the broadcast PendingIntent for
 * EatAlarmReceiver with request code 0. If no match exists while the reminder is active, it logs
 * an error and calls AlarmScheduler.scheduleNextEatAlarm. The lookup finds the intent only when
 * its request code and target match those used when the alarm was scheduled, so the two must
 * change together.
 */
package scheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tallevel.pillreminder.receivers.EatAlarmReceiver;

import app.alarms.AlarmScheduler;
import app.prefs.ReminderPrefs;
import app.util.AppUtil;

/**
 * Checks that the eat alarm is pending after the alarms were rebuilt.
 */
public class ScheduleGuard {

    /**
     * While the reminder is active and no eat alarm is pending, the error is logged and the next
     * eat alarm is scheduled.
     */
    public static void ensureScheduled(Context context) {
        // An inactive reminder needs no eat alarm, so nothing is checked.
        if (!ReminderPrefs.isActive(context)) {
            return;
        }

        // The same intent as AlarmScheduler's eat alarm. FLAG_NO_CREATE only looks it up.
        PendingIntent eatIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, EatAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_MUTABLE : 0));

        // A null result means no matching PendingIntent is registered, which is treated here as no
        // pending eat alarm.
        if (eatIntent == null) {
            AppUtil.logError("ERROR: The eat alarm was not scheduled.");
            AlarmScheduler.scheduleNextEatAlarm(context);
        }
    }
}
