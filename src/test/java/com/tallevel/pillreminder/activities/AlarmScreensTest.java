/*
 * Robolectric tests that start the reminder, buy-pack and time-zone notice screens and the
 * exact-alarm permission screen, press their dialog buttons, and check the stored notes, the next
 * started activity and whether the screen finishes. setUp runs before each test: it marks the
 * reminder active with its hour at 00:00, so DateTimeUtil.todayAt(0, 0) is the moment the asserts
 * look up. The helpers must be used in order: start builds an activity through its whole setup and
 * then drains the main looper, dialog fetches the fragment's AlertDialog by tag, and click presses
 * a button and drains the looper again, because results arrive as posted messages.
 */
package com.tallevel.pillreminder.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.tallevel.pillreminder.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

import app.data.Note;
import app.prefs.*;
import app.util.DateTimeUtil;

/** The screens that the notifications open, and the exact-alarm permission screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    /**
     * The application context is the one the activities under test also use, so the preferences
     * and notes written here are the ones they read.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The dialogs' tasks run in place; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A first start makes today day 1 of 28.
        ReminderPrefs.upgradePreferences(ctx);
        // Without the active flag the screens would have no reminder to show.
        PrefUtil.putBoolean(ctx, "active", true);
        // The hour 00:00 lines up with DateTimeUtil.todayAt(0, 0), which is the key the asserts
        // use for today's pill.
        PrefUtil.putString(ctx, "hour", "00:00");
    }

    @Test
    public void eatMessageYesMarksTheDayTakenAndOpensThePack() {
        AppCompatActivity activity = start(EatMessageActivity.class);
        AlertDialog dialog = dialog(activity, "dialog");
        // A non-empty text and an enabled Yes button mean a pill is due today.
        assertTrue(((TextView) dialog.findViewById(R.id.contentText)).getText().length() > 0);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Note.isEatenOn(ctx, DateTimeUtil.todayAt(0, 0)));
        // getNextStartedActivity takes the intent off the queue, so a second call would not see it
        // again.
        assertEquals(MainPagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eatMessageClosesOnNoAndWhenNothingIsDue() {
        AppCompatActivity activity = start(EatMessageActivity.class);
        click(dialog(activity, "dialog"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Note.isEatenOn(ctx, DateTimeUtil.todayAt(0, 0)));
        assertTrue(activity.isFinishing());

        // Once today is marked taken nothing is due, so a second start finishes during its own
        // setup.
        Note.setTaken(ctx, DateTimeUtil.todayAt(0, 0), true);
        assertTrue(start(EatMessageActivity.class).isFinishing());
    }

    @Test
    public void buyMessageShowsTheNextPackAndCloses() {
        // Today is day 1 of a 28-day pack, so the next pack starts 28 days after today's midnight.
        Calendar nextPack = DateTimeUtil.todayAt(0, 0);
        nextPack.add(Calendar.DATE, 28);
        AppCompatActivity activity = start(BuyMessageActivity.class);
        // This screen's dialog is read as the latest shown dialog, not found by fragment tag.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected text uses the context's short date format, so the assert holds in any
        // locale.
        assertTrue(message(dialog).contains(DateFormat.getDateFormat(ctx).format(nextPack.getTime())));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeZoneChangedMessageShowsTheReminderTime() {
        // The time must appear in the message in the context's time format, so it is compared
        // against todayAt(23, 0) formatted the same way.
        PrefUtil.putString(ctx, "hour", "23:00");
        AppCompatActivity activity = start(TimeZoneChangedMessageActivity.class);
        AlertDialog dialog = dialog(activity, "dialog");
        assertTrue(message(dialog).contains(DateFormat.getTimeFormat(ctx).format(DateTimeUtil.todayAt(23, 0).getTime())));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutExactAlarmsTheMainScreenLeadsToTheSystemSettingAndBack() {
        // Nothing in this test grants exact alarms, so the main screen sends the user to the
        // permission screen and closes itself.
        AppCompatActivity main = start(MainPagerActivity.class);
        assertEquals(ExactAlarmPermissionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        ActivityController<ExactAlarmPermissionActivity> controller = Robolectric.buildActivity(ExactAlarmPermissionActivity.class).setup();
        ExactAlarmPermissionActivity activity = controller.get();
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its label text from R.string.exact_alarm_button.
        activity.getWindow().getDecorView().findViewsWithText(buttons, ctx.getString(R.string.exact_alarm_button), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The request names this app through a "package:" URI built from its package name.
        assertEquals("package:" + ctx.getPackageName(), settings.getDataString());

        // Once the permission is granted, a pause and resume makes the screen check again and go
        // back to the main pager.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller.pause().resume();
        assertEquals(MainPagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the activity and runs it through create, start and resume, then runs what was posted
     * to the main looper, so dialogs and task results exist before the caller asserts.
     */
    private static <T extends AppCompatActivity> T start(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // Throws a NullPointerException if no fragment carries the tag.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Drains the main looper after the click, because the dialog's task posts its result there.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
