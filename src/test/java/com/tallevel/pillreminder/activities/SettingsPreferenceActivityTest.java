/*
 * Tests SettingsPreferenceActivity through its preference list: turning the reminder on, where
 * picked hour, start date and pill type values end up, the colour and icon pickers, and backup
 * export and import through documents the user picks. open() builds the settings activity once per
 * test and returns its PreferenceFragment, and tap() clicks a row by its adapter position and
 * returns the dialog the row opened. setUp resets the state the main screen keeps, because several
 * tests go back and forth between the two screens.
 */
package com.tallevel.pillreminder.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import androidx.work.WorkManager;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.preferences.ui.ColorPreference;
import com.tallevel.pillreminder.receivers.EatAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import app.alarms.ThemeUtils;
import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set up on the first open() call, or by a test that starts settings from the main screen's
     * intent; later calls reuse it.
     */
    private ActivityController<SettingsPreferenceActivity> settings;

    @Before
    public void setUp() {
        // The main screen upgrades the preferences before the settings can be opened.
        ReminderPrefs.upgradePreferences(context);
        // wasActive is static, so a value left over from another test would change how the main
        // screen reacts when it resumes.
        MainPagerActivity.wasActive = null;
        // Without exact alarms the main screen forwards to the permission screen instead of
        // showing itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private PreferenceFragment open() {
        // Creates the activity only once, so repeated calls within a test act on the same screen.
        if (settings == null) {
            settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup();
        }
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /**
     * Taps the row of the preference, as the user does in the list.
     */
    private AlertDialog tap(String key) {
        PreferenceScreen screen = open().getPreferenceScreen();
        // Finds the row that holds the preference and clicks it, as a tap in the list would, which
        // also opens dialog preferences.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
        // Returns null for preferences that open no dialog, such as the "active" switch.
        return screen.findPreference(key) instanceof DialogPreference ? (AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog() : null;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void turningTheReminderOnSchedulesAndBringsThePagerAndTheFirstRunTips() throws Exception {
        ActivityController<MainPagerActivity> main = Robolectric.buildActivity(MainPagerActivity.class).setup();
        main.get().findViewById(R.id.settingsButton).performClick();
        // Settings is started with the exact intent the main screen's button sent, and main is
        // stopped behind it, as it would be on a device.
        settings = Robolectric.buildActivity(SettingsPreferenceActivity.class, shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop();
        settings.setup();
        // Each of these keys must exist in the screen; the key is the message if one is missing.
        for (String key : new String[]{"active", "startDate", "pillType", "custom_active_pills", "custom_break_days", "placebo", "hour", "pillPackColor",
                "notificationIcon", "color_icons", "notificationSound", "vibration", "playNotificationSoundAlways", "notificationTitle", "notificationText",
                "buyReminderDay", "buyReminderHour", "eatRepeatInterval", "timeZoneAdjustment", "schedule_reminders_as_alarms", "calFirstWeekDay"}) {
            assertNotNull(key, open().findPreference(key));
        }

        // Turning the reminder on must schedule an alarm and enqueue the unique widget update
        // work.
        tap("active");
        assertTrue(ReminderPrefs.isActive(context));
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("CycleAppWidgetUpdateWorker.update").get().isEmpty());

        // Leaving settings and resuming main must show the pager (0 is View.VISIBLE) and start the
        // tips screen with the first-run extra.
        settings.pause().stop().destroy();
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, main.get().findViewById(R.id.pager).getVisibility());
        Intent tips = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TroubleshootingActivity.class.getName(), tips.getComponent().getClassName());
        assertTrue(tips.getBooleanExtra("extra.firstRun", false));
    }

    @Test
    public void pickedValuesReachTheReadersAndTheEatAlarm() {
        // The reminder is active, so saving the hour reschedules the eat alarm.
        PrefUtil.putBoolean(context, "active", true);
        TimePicker time = tap("hour").findViewById(R.id.timePicker);
        time.setHour(7);
        time.setMinute(5);
        ok((AlertDialog) ((DialogPreference) open().findPreference("hour")).getDialog());
        ShadowAlarmManager.ScheduledAlarm eat = null;
        // Keeps the last scheduled alarm whose PendingIntent targets EatAlarmReceiver; if there is
        // none, eat stays null and the test fails on it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(EatAlarmReceiver.class.getName())) {
                eat = alarm;
            }
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(eat.getTriggerAtMs());
        // The time is compared as minutes since midnight: 7 * 60 + 5 = 425.
        assertEquals(7 * 60 + 5, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        AlertDialog date = tap("startDate");
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(2024, Calendar.JANUARY, 15);
        ok(date);
        Calendar start = Calendar.getInstance();
        start.setTime(ReminderPrefs.getStartDate(context));
        // The date is packed as yyyymmdd, with one added to the zero-based month: 2024 * 10000 + 1
        // * 100 + 15 = 20240115.
        assertEquals(20240115, start.get(Calendar.YEAR) * 10000 + (start.get(Calendar.MONTH) + 1) * 100 + start.get(Calendar.DAY_OF_MONTH));

        ((ListPreference) open().findPreference("pillType")).setValue("customized");
        assertTrue(open().findPreference("custom_active_pills").isEnabled());
        ((EditTextPreference) open().findPreference("custom_active_pills")).setText("24");
        ((EditTextPreference) open().findPreference("custom_break_days")).setText("4");
        assertEquals(28, ReminderPrefs.getPillType(context).getTotalPills());
    }

    @Test
    public void startDateWithNoStoredValueOpensOnToday() {
        PrefUtil.remove(context, "startDate");
        DatePicker picker = tap("startDate").findViewById(R.id.datePicker);
        Calendar today = Calendar.getInstance();
        // Both sides use the zero-based month, so they match without adding one.
        assertEquals(today.get(Calendar.YEAR) * 10000 + today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH),
                picker.getYear() * 10000 + picker.getMonth() * 100 + picker.getDayOfMonth());
    }

    @Test
    public void pickersShowTwelveColoursAndTheLockedIcons() {
        // Main is set up and then stopped behind settings, so its colour can be checked when it
        // resumes.
        ActivityController<MainPagerActivity> main = Robolectric.buildActivity(MainPagerActivity.class).setup();
        main.pause().stop();

        ViewGroup icons = tap("notificationIcon").findViewById(R.id.iconsLayout);
        // Row 0, column 1 is a free icon, and row 4, column 4 is a locked one.
        ImageButton free = ((ViewGroup) icons.getChildAt(0)).getChildAt(1).findViewById(R.id.iconImageButton);
        ImageButton locked = ((ViewGroup) icons.getChildAt(4)).getChildAt(4).findViewById(R.id.iconImageButton);
        // Free icons show their preview; locked ones a darkened copy of it.
        assertEquals(R.drawable.icon_preview_003, shadowOf(free.getDrawable()).getCreatedFromResId());
        // The locked image is not created from a resource, so the shadow reports -1.
        assertEquals(-1, shadowOf(locked.getDrawable()).getCreatedFromResId());

        ViewGroup colours = tap("pillPackColor").findViewById(R.id.colorsLayout);
        // Rows times the cells of the first row must give 12 colours.
        assertEquals(12, colours.getChildCount() * ((ViewGroup) colours.getChildAt(0)).getChildCount());
        ((ViewGroup) colours.getChildAt(1)).getChildAt(0).findViewById(R.id.colorView).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5", ReminderPrefs.getPillPackColor(context));
        assertEquals(ColorPreference.getColor(context, "5"), ThemeUtils.resolveColor(settings.get(), R.attr.colorPrimary));

        // Main shows the new colour once it is resumed.
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(ColorPreference.getColor(context, "5"), ThemeUtils.resolveColor(main.get(), R.attr.colorPrimary));
    }

    @Test
    public void backupIsExportedAndImportedThroughPickedDocuments() {
        Uri document = Uri.fromFile(new File(context.getCacheDir(), "backup.zip"));
        String[] toasts = new String[3];
        // Three rounds: export to backup.zip, import that file, then import a file that does not
        // exist.
        Uri[] picked = {document, document, Uri.fromFile(new File(context.getCacheDir(), "missing.zip"))};
        String[] actions = {Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT};
        for (int i = 0; i < 3; i++) {
            tap(i == 0 ? "backupExport" : "backupImport");
            ShadowActivity.IntentForResult request = shadowOf(settings.get()).getNextStartedActivityForResult();
            assertEquals(actions[i], request.intent.getAction());
            // The picked document is delivered as the result, as if the user had chosen it.
            shadowOf(settings.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked[i]));
            ShadowLooper.idleMainLooper();
            toasts[i] = ShadowToast.getTextOfLatestToast();
            if (i == 0) {
                // pillType changes after the export, so the import must bring back the value that
                // was exported.
                PrefUtil.putString(context, "pillType", "24 + 4");
            }
        }
        // "21 + 7" is the value the import restored, and the failed third import left it in place.
        assertEquals("21 + 7", PrefUtil.getString(context, "pillType", null));
        assertEquals(context.getString(R.string.pref_backup_export_done), toasts[0]);
        assertEquals(context.getString(R.string.pref_backup_import_done), toasts[1]);
        assertEquals(context.getString(R.string.pref_backup_failed), toasts[2]);
    }
}
