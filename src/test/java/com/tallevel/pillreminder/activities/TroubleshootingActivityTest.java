/*
 * Drives the troubleshooting pager through its three entry flows: a first-run flow, a drawer flow,
 * and a flow opened with neither flag. Each test builds the activity with a boolean extra through
 * open. It then walks forward with the next button through page, which also returns the page
 * fragment's view so its buttons and texts can be checked. Settings screens are checked by the
 * intent the activity started, and the alarms page by preferences and AlarmManager state. Every
 * call to open replaces the activity field, so page always works on the latest activity.
 */
package com.tallevel.pillreminder.activities;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tallevel.pillreminder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootingActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TroubleshootingActivity activity;

    /**
     * Sets the named extra to true and runs the activity through create, start and resume, so the
     * pager and its first page exist before any test looks at them.
     */
    private void open(String extra) {
        activity = Robolectric.buildActivity(TroubleshootingActivity.class, new Intent(context, TroubleshootingActivity.class).putExtra(extra, true)).setup().get();
    }

    /**
     * Moves to the page with the next button and returns its view.
     */
    private View page(int position) {
        ViewPager pager = activity.findViewById(R.id.troubleshootingPager);
        // Only moves forward. A position at or before the current page clicks nothing and just
        // returns that page's fragment view.
        while (pager.getCurrentItem() < position) {
            activity.findViewById(R.id.troubleshootingNextButton).performClick();
            // Idling lets the pager finish the page change and attach the next fragment before the
            // loop reads the current item again.
            ShadowLooper.idleMainLooper();
        }
        // This is the tag FragmentPagerAdapter gives each page fragment: android:switcher:
        // followed by the pager's view id, a colon and the position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.troubleshootingPager + ":" + position).getView();
    }

    private String text(View page, int id) {
        // Casts without a check, so id must name a TextView inside page.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunPagesAndTheirButtons() {
        // Allows exact alarms before the alarms page is used below.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderPrefs.upgradePreferences(context);
        PrefUtil.putBoolean(context, "active", true);
        // Notifications start disabled, so page 0 shows its enable button rather than the
        // already-enabled text asserted in the drawer test.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        open("extra.firstRun");

        page(0).findViewById(R.id.enableNotificationsButton).performClick();
        // getNextStartedActivity consumes the intent, so each later call sees only what was
        // started after it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(context.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        View battery = page(1);
        assertEquals(context.getString(R.string.troubleshooting_battery_optimization_text, "Pill Reminder"), text(battery, R.id.description));
        battery.findViewById(R.id.disableBatteryOptimizationButton).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        // The battery request carries the package in its data as a package: URI, not as an extra.
        assertEquals("package:" + context.getPackageName(), started.getDataString());

        View alarms = page(2);
        alarms.findViewById(R.id.scheduleRemindersAsAlarmsButton).performClick();
        assertTrue(ReminderPrefs.isScheduleRemindersAsAlarms(context));
        // A non-null next alarm clock shows that turning the setting on scheduled the reminder
        // through AlarmManager straight away.
        assertNotNull(context.getSystemService(AlarmManager.class).getNextAlarmClock());
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.settingEnabledText).getVisibility());

        // Index 6 is the last of the seven first-run pages. There the next button reads done and
        // finishes the activity instead of paging.
        View last = page(6);
        assertEquals(context.getString(R.string.troubleshooting_reread_text, context.getString(R.string.nav_troubleshooting)), text(last, R.id.description));
        // The next button sits outside the pages, so it is looked up in the whole window.
        assertEquals(context.getString(R.string.screens_done), text(activity.getWindow().getDecorView(), R.id.troubleshootingNextButton));
        activity.findViewById(R.id.troubleshootingNextButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerEntryEndsWithMoreInfoAndMissedAlarmWithTheTips() {
        // Battery optimization is already ignored and notifications keep their default, so both
        // pages swap their buttons for already-done texts.
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        open("extra.findTroubleShootingInstructions");
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.notificationsAlreadyEnabledTextView).getVisibility());
        assertEquals(View.GONE, page(0).findViewById(R.id.enableNotificationsButton).getVisibility());
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.batteryOptimizationAlreadyDisabledTextView).getVisibility());
        assertEquals(View.GONE, page(1).findViewById(R.id.disableBatteryOptimizationButton).getVisibility());
        // Calls the click handler directly with a null view, because the button is GONE. The
        // handler answers with a dialog whose message is the already-enabled string.
        activity.disableBatteryOptimizationButton_click(null);
        assertEquals(context.getString(R.string.troubleshooting_batery_optimization_already_enabled), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        page(6).findViewById(R.id.moreInfoButton).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // Only the start of the query is checked: the device maker followed by a space.
        assertTrue(search.getStringExtra(SearchManager.QUERY).startsWith(android.os.Build.MANUFACTURER + " "));

        // A missed reminder shows the tips alone, ending with the memory card page.
        open("none");
        // This flow has six pages, one fewer than the first-run flow, so its last page is at index
        // 5.
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.troubleshootingPager)).getAdapter().getCount());
        assertEquals(context.getString(R.string.troubleshooting_external_sd_text, "Pill Reminder"), text(page(5), R.id.description));
    }
}
