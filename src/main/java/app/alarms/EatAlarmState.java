/*
 * Keeps in preferences, as epoch milliseconds with 0 meaning none, the time the eat alarm last ran
 * and the time alarms were last scheduled, and decides from them whether the eat alarm needs
 * scheduling. AlarmScheduler.rescheduleAllAlarms calls resetEatAlarmState, which clears the run
 * time and stamps the schedule time, and markEatAlarmExecuted records a run.
 */
package app.alarms;

import android.content.Context;

import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;
import app.util.DateTimeUtil;

import com.tallevel.pillreminder.preferences.ui.TimePreference;

import java.util.Calendar;

public class EatAlarmState {

    public static boolean shouldScheduleEatAlarm(Context context) {
        // Use the last eat alarm execution time, or the last schedule time if there is none
        Calendar lastEatCheckCal = getLastEatExecTime(context);
        if (lastEatCheckCal == null) lastEatCheckCal = getLastEatScheduleTime(context);

        // Returns false if the last check happened before the most recent reminder time
        if(lastEatCheckCal != null && ReminderPrefs.isActive(context)) {
            Calendar now = Calendar.getInstance();
            TimePreference.TimeOfDay reminderTime = ReminderPrefs.getReminderTime(context);
            Calendar lastReminderCal = DateTimeUtil.withTimeOfDay((Calendar) now.clone(), reminderTime.getHour(), reminderTime.getMinute());
            //Previous day's reminder time if occurs in the future
            if (lastReminderCal.after(now)) DateTimeUtil.addDaysAtHour(lastReminderCal, -1, reminderTime.getHour());

            // Returns false if the last run, or failing that the last schedule, came before the
            // most recent reminder time. Example: with a reminder at 21:00 and now 10:00, that
            // time is yesterday at 21:00, so a run yesterday at 20:00 gives false and one at 21:30
            // gives true.
            if (lastEatCheckCal.before(lastReminderCal)) {
                return false;
            }
        }

        // Also true when reminders are inactive or when neither time is stored.
        return true;
    }

    private static Calendar getLastEatExecTime(Context context) {
        long time = PrefUtil.getLong(context, "lastEatAlarmExec", 0L);

        Calendar cal = null;
        // Zero or negative stored values read as no time and give null.
        if (time > 0) {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
        }

        return cal;
    }

    private static Calendar getLastEatScheduleTime(Context context) {
        long time = PrefUtil.getLong(context, "lastEatAlarmSchedule", 0L);

        Calendar cal = null;
        if (time > 0) {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
        }

        return cal;
    }

    public static void resetEatAlarmState(Context context) {
        setLastEatExecTime(context, null);
        setLastEatScheduleTime(context, Calendar.getInstance());
    }

    private static void setLastEatExecTime(Context context, Calendar cal) {
        PrefUtil.putLong(context, "lastEatAlarmExec", cal == null ? 0L : cal.getTimeInMillis());
    }

    private static void setLastEatScheduleTime(Context context, Calendar cal) {
        PrefUtil.putLong(context, "lastEatAlarmSchedule", cal == null ? 0L : cal.getTimeInMillis());
    }

    public static void markEatAlarmExecuted(Context context) {
        setLastEatExecTime(context, Calendar.getInstance());
    }

}
