/*
 * Robolectric tests of AlarmScheduler driven through preferences. Each test writes settings with
 * PrefUtil, calls the scheduler, and inspects the alarms recorded by the shadow AlarmManager,
 * matching them to receivers by the component of each saved PendingIntent. Expected times come
 * from at, which counts whole days from today at a given time. Preferences and alarms carry over
 * between the steps of a test, so later steps change only the keys they need.
 */
package app.alarms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.text.format.DateFormat;

import com.tallevel.pillreminder.activities.MainPagerActivity;
import com.tallevel.pillreminder.receivers.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import app.prefs.PrefUtil;
import app.util.DateTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));

    @Test
    public void rescheduleAllAlarmsSetsTheAlarmsWhileActiveAndCancelsThemOtherwise() {
        // Grants the exact-alarm permission on the shadow, so the scheduler runs its path for when
        // exact alarms are allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Calendar eat = Calendar.getInstance();
        // Adding two hours may cross midnight; either way the next occurrence of that HH:mm is
        // this moment, rounded down to the minute.
        eat.add(Calendar.HOUR_OF_DAY, 2);
        PrefUtil.putBoolean(ctx, "active", true);
        PrefUtil.putBoolean(ctx, "schedule_reminders_as_alarms", true);
        PrefUtil.putString(ctx, "hour", DateFormat.format("HH:mm", eat).toString());
        // Day 6 of 28: the next pack starts in 23 days, the buy reminder comes two days before.
        prefs(-5, "2");
        AlarmScheduler.rescheduleAllAlarms(ctx);

        ShadowAlarmManager.ScheduledAlarm eatAlarm = alarm(EatAlarmReceiver.class);
        // The hour preference keeps only HH:mm, so seconds and milliseconds are dropped: for
        // example 10:15:42.500 becomes 10:15:00.000 through integer division by 60000 followed by
        // multiplication.
        assertEquals(eat.getTimeInMillis() / 60000 * 60000, eatAlarm.getTriggerAtMs());
        // getAlarmClockInfo is non-null only for alarm-clock alarms, which
        // "schedule_reminders_as_alarms" requests. Its show intent is expected to open
        // MainPagerActivity.
        assertEquals(MainPagerActivity.class.getName(), shadowOf(eatAlarm.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent().getClassName());
        // Day 21 at 10:30, with the hour taken from "buyReminderHour" set in prefs.
        assertEquals(at(21, 10, 30), alarm(BuyAlarmReceiver.class).getTriggerAtMs());
        // The widget refresh is expected at the coming midnight, which is tomorrow at 00:00.
        assertEquals(at(1, 0, 0), alarm(UpdateAppWidgetsAlarmReceiver.class).getTriggerAtMs());

        // With "buyReminderDay" at -1, the buy alarm is expected to be gone after rescheduling
        // while the other alarms stay.
        PrefUtil.putString(ctx, "buyReminderDay", "-1");
        AlarmScheduler.rescheduleAllAlarms(ctx);
        assertNull(alarm(BuyAlarmReceiver.class));

        PrefUtil.putBoolean(ctx, "active", false);
        AlarmScheduler.rescheduleAllAlarms(ctx);
        // Inactive: every alarm, not only the eat alarm, is expected to be cancelled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void computeFirstEatCalendarIsNineAtLeastSixHoursBeforeThePackAndElevenAtWeekends() {
        Calendar monday = DateTimeUtil.todayAt(0, 0);
        // Starting two days ahead and walking forward to a Monday puts the start two to eight days
        // away, so the Sunday before it is still in the future.
        monday.add(Calendar.DATE, 2);
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DATE, 1);
        PrefUtil.putString(ctx, "startDate", DateFormat.format("yyyy-MM-dd", monday).toString());

        PrefUtil.putString(ctx, "hour", "21:00");
        monday.set(Calendar.HOUR_OF_DAY, 9);
        // With the reminder at 21:00, the first alarm is expected at 09:00 on the start Monday.
        assertEquals(monday.getTime(), AlarmScheduler.computeFirstEatCalendar(ctx).getTime());

        PrefUtil.putString(ctx, "hour", "08:00");
        monday.add(Calendar.DATE, -1);
        monday.set(Calendar.HOUR_OF_DAY, 11);
        // With the reminder at 08:00, the first alarm is expected on the Sunday before the start,
        // at 11:00.
        assertEquals(monday.getTime(), AlarmScheduler.computeFirstEatCalendar(ctx).getTime());
    }

    @Test
    public void scheduleBuyReminderPassedThisCycleMovesToTheNext() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The last day of the pack: two days before tomorrow's start is past, so 28 days later.
        prefs(-27, "2");
        AlarmScheduler.scheduleBuyReminder(ctx);
        // Tomorrow, day 1, starts the next pack, and two days earlier is day -1, which has passed.
        // Adding 28 gives day 27, at 10:30.
        assertEquals(at(27, 10, 30), alarm(BuyAlarmReceiver.class).getTriggerAtMs());
    }

    private void prefs(int startDay, String buyReminderDay) {
        // startDate is today plus startDay at midnight, in yyyy-MM-dd form; for example -5 means
        // the pack began five days ago and today is its sixth day.
        PrefUtil.putString(ctx, "startDate", DateFormat.format("yyyy-MM-dd", at(startDay, 0, 0)).toString());
        PrefUtil.putString(ctx, "buyReminderDay", buyReminderDay);
        PrefUtil.putString(ctx, "buyReminderHour", "10:30");
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets receiver, or null when none
     * does.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        }
        return null;
    }

    private static long at(int days, int hour, int minute) {
        // at(21, 10, 30) is 10:30 local time, 21 days from today. The days are added after the
        // time is set, and Calendar.add on DATE keeps the wall-clock time across a daylight-saving
        // change.
        Calendar cal = DateTimeUtil.todayAt(hour, minute);
        cal.add(Calendar.DATE, days);
        return cal.getTimeInMillis();
    }
}
