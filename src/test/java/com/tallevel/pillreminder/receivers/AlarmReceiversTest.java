/*
 * Exercises the eat, reminder, buy, boot, exact-alarm-permission and time-zone receivers through
 * real alarms and broadcasts. It then checks notifications by id, the alarms left in
 * ShadowAlarmManager, and stored preferences. setUp puts the reminder at 00:00 with the pack begun
 * five days ago, so an eat alarm today always finds an untaken pill day. Alarms are looked up with
 * alarm, which matches the PendingIntent's target class, and fired with fire. Each step ends in
 * settle, so asynchronous receivers are done before the assertions. Notification ids 1, 2 and 3
 * are the eat, buy and time-zone notices.
 */
package com.tallevel.pillreminder.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.os.Looper;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import app.alarms.AlarmScheduler;
import app.data.Note;
import app.prefs.*;
import app.util.DateTimeUtil;
import notification.EatMessageNotification;

/**
 * The receivers run as the system runs them: AlarmScheduler's alarms are fired, the manifest's
 * broadcasts sent, and each receiver's async work awaited through its pending result.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiversTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Saved so tearDown can undo the time-zone test's change to the JVM default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The app has started before. Day 6 of a 21 + 7 pack; the reminder at 00:00 makes today
        // the last scheduled day.
        ReminderPrefs.upgradePreferences(ctx);
        PrefUtil.putBoolean(ctx, "active", true);
        // 00:00 today has already passed when a test runs, so today's eat alarm is due and the
        // next one is tomorrow's midnight.
        PrefUtil.putString(ctx, "hour", "00:00");
        PrefUtil.putString(ctx, "startDate", DateFormat.format("yyyy-MM-dd", midnight(-5)).toString());
        // A 15-minute repeat, checked below as a reminder 14 to 15 minutes away.
        PrefUtil.putString(ctx, "eatRepeatInterval", "15");
        PrefUtil.putString(ctx, "notificationTitle", "Pill time");
        PrefUtil.putString(ctx, "notificationText", "Take it now");
        // Icon 3 maps to the ic_stat_003 drawable asserted below.
        PrefUtil.putInt(ctx, "notificationIcon", 3);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void eatAlarmNotifiesOnAnUntakenPillDayOnly() throws Exception {
        AlarmScheduler.rescheduleAllAlarms(ctx);
        fire(EatAlarmReceiver.class);

        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("NOTIFICATION_PILLREMINDER", n.getChannelId());
        assertEquals("Pill time", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Take it now", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_003, n.getSmallIcon().getResId());
        assertEquals(EatMessageActivity.class.getName(), target(n.contentIntent));
        assertEquals(WearActionReceiver.class.getName(), target(new NotificationCompat.WearableExtender(n).getActions().get(0).getActionIntent()));
        long reminderIn = alarm(EatReminderAlarmReceiver.class).getTriggerAtMs() - System.currentTimeMillis();
        // Some milliseconds pass between scheduling and this check, so the window is (14, 15]
        // minutes rather than exactly 15.
        assertTrue(reminderIn > 14 * 60000 && reminderIn <= 15 * 60000);
        // The next eat alarm is tomorrow's midnight.
        assertEquals(midnight(1), alarm(EatAlarmReceiver.class).getTriggerAtMs());

        nm.cancelAll();
        // Once today is taken, the same alarm posts nothing.
        Note.setTaken(ctx, DateTimeUtil.todayAt(0, 0), true);
        fire(EatAlarmReceiver.class);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void eatReminderRepeatsUntilTaken() throws Exception {
        AlarmScheduler.scheduleEatReminder(ctx);
        fire(EatReminderAlarmReceiver.class);
        assertNotNull(shadowOf(nm).getNotification(1));
        // While the pill is untaken, the reminder alarm is set again.
        assertNotNull(alarm(EatReminderAlarmReceiver.class));

        Note.setTaken(ctx, DateTimeUtil.todayAt(0, 0), true);
        fire(EatReminderAlarmReceiver.class);
        // Once the pill is taken, firing the reminder leaves no further reminder alarm.
        assertNull(alarm(EatReminderAlarmReceiver.class));
    }

    @Test
    public void takenActionMarksTheDayAndClearsTheReminder() throws Exception {
        boolean[] heard = {false};
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = true;
            }
        }, new IntentFilter("WearActionReceiver.broadcast.PILL_EATEN"));
        AlarmScheduler.rescheduleAllAlarms(ctx);
        fire(EatAlarmReceiver.class);

        // Sends the wearable action's PendingIntent, as tapping it would, then waits for
        // WearActionReceiver to finish.
        new NotificationCompat.WearableExtender(shadowOf(nm).getNotification(1)).getActions().get(0).getActionIntent().send();
        settle();

        assertTrue(Note.isEatenOn(ctx, DateTimeUtil.todayAt(0, 0)));
        assertEquals(0, shadowOf(nm).size());
        assertNull(alarm(EatReminderAlarmReceiver.class));
        // The taken action also enqueued the widget update as unique work.
        assertFalse(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("CycleAppWidgetUpdateWorker.update").get().isEmpty());
        assertTrue(heard[0]);
    }

    @Test
    public void buyAlarmNotifiesAndSetsTheNextOne() throws Exception {
        AlarmScheduler.rescheduleAllAlarms(ctx);
        fire(BuyAlarmReceiver.class);

        Notification n = shadowOf(nm).getNotification(2);
        assertEquals(ctx.getString(R.string.buy_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        // Today is day 6, which is index 5 of the pack, so the next pack begins 28 - 5 = 23 days
        // from now. The notification text names that date.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains(DateFormat.getDateFormat(ctx).format(midnight(23))));
        assertEquals(BuyMessageActivity.class.getName(), target(n.contentIntent));
        assertTrue(alarm(BuyAlarmReceiver.class).getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void bootAndExactAlarmPermissionRescheduleAndRunTheEatAlarm() throws Exception {
        // Alarms and notifications are cleared before each broadcast, so each round shows its own
        // rescheduling.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED}) {
            AlarmScheduler.cancelEatAlarm(ctx);
            AlarmScheduler.cancelBuyAlarm(ctx);
            nm.cancelAll();
            ctx.sendBroadcast(new Intent(action));
            settle();

            assertNotNull(alarm(BuyAlarmReceiver.class));
            assertNotNull(alarm(UpdateAppWidgetsAlarmReceiver.class));
            assertEquals(midnight(1), alarm(EatAlarmReceiver.class).getTriggerAtMs());
            // 00:00 today has passed with the pill untaken, so the rescheduling also shows the eat
            // notification at once.
            assertNotNull(shadowOf(nm).getNotification(1));
        }
    }

    @Test
    public void timeZoneChangeShiftsTheReminderHourAcrossMidnight() throws Exception {
        // From UTC+1 to UTC+3: 23:30 becomes 01:30.
        PrefUtil.putBoolean(ctx, "timeZoneAdjustment", true);
        PrefUtil.putString(ctx, "hour", "23:30");
        // Etc zone names invert the sign, so Etc/GMT-1 is UTC+1 and Etc/GMT-3 is UTC+3. 23:30 at
        // UTC+1 is 22:30 UTC.
        PrefUtil.putString(ctx, "lastTimezone", "Etc/GMT-1");
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-3"));
        ctx.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        settle();

        assertEquals("01:30", PrefUtil.getString(ctx, "hour", ""));
        // The alarm time is read back in the new default zone, where its hour is 1.
        assertEquals(1, DateTimeUtil.fromMillis(alarm(EatAlarmReceiver.class).getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));
        Notification n = shadowOf(nm).getNotification(3);
        assertEquals("NOTIFICATION_TIMEZONE_CHANGED", n.getChannelId());
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains(DateFormat.getTimeFormat(ctx).format(DateTimeUtil.todayAt(1, 30).getTime())));
        assertEquals(TimeZoneChangedMessageActivity.class.getName(), target(n.contentIntent));
    }

    @Test
    public void alwaysPlayedSoundRestoresTheRingerWhenInterrupted() {
        AudioManager audio = ctx.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        PrefUtil.putBoolean(ctx, "playNotificationSoundAlways", true);
        // show runs with the thread's interrupt flag already set.
        Thread.currentThread().interrupt();

        new EatMessageNotification(ctx).show();

        // Thread.interrupted both checks and clears the flag. It is still set after show, and
        // clearing it here keeps it out of later tests.
        assertTrue(Thread.interrupted());
        assertNotNull(shadowOf(nm).getNotification(1));
        // The silent mode and the ring volume of 1 are back as they were before show.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    private static String target(PendingIntent pi) {
        // Assumes an explicit component: an implicit intent would make getComponent null.
        return shadowOf(pi).getSavedIntent().getComponent().getClassName();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // The first match wins, and the result is null when no alarm targets the receiver.
            if (target(a.operation).equals(receiver.getName())) return a;
        }
        return null;
    }

    private void fire(Class<?> receiver) throws Exception {
        // The shadow sends the alarm's PendingIntent, then settle waits for the receivers.
        alarms.fireAlarm(alarm(receiver));
        settle();
    }

    /** Delivers pending broadcasts and waits until each receiver that went async has finished. */
    private void settle() throws Exception {
        // Three rounds, because a receiver that finishes can send further broadcasts that need a
        // round of their own.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowApplication.Wrapper w : shadowOf(ctx).getRegisteredReceivers()) {
                BroadcastReceiver.PendingResult result = shadowOf(w.getBroadcastReceiver()).getOriginalPendingResult();
                // The future completes when the receiver's pending result is finished. A receiver
                // that never finishes fails the test after 10 s, and receivers with no pending
                // result are skipped.
                if (result != null) ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().get(10, TimeUnit.SECONDS);
            }
        }
    }

    private static long midnight(int days) {
        // 00:00 today in the default zone, shifted by days. For example, midnight(-5) is the
        // pack's start date.
        Calendar cal = DateTimeUtil.todayAt(0, 0);
        cal.add(Calendar.DATE, days);
        return cal.getTimeInMillis();
    }
}
