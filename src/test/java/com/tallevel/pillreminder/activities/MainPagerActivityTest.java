/*
 * Tests MainPagerActivity, the app's main screen: the inactive layout after consent, the pager in
 * the stored pack colour, the snackbar warning about disabled notifications, and every drawer
 * entry, each of which starts a screen, opens a dialog or sends an intent. start() puts the app
 * into a known state before each test, and select() and ok() return the intent that was started,
 * or null when only a dialog appeared.
 */
package com.tallevel.pillreminder.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.view.*;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.tallevel.pillreminder.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

import app.alarms.ThemeUtils;
import app.prefs.*;
import consent.*;

@RunWith(RobolectricTestRunner.class)
public class MainPagerActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Clears the static wasActive and grants exact alarms, since without them the main screen
     * forwards to the permission screen. It sets the active flag and a start date 40 days ago,
     * then clears the queue of started activities so select() sees only what follows.
     */
    private ActivityController<MainPagerActivity> start(boolean active) {
        MainPagerActivity.wasActive = null;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderPrefs.upgradePreferences(ctx);
        PrefUtil.putBoolean(ctx, "active", active);
        // "%tF" formats the date as yyyy-MM-dd.
        PrefUtil.putString(ctx, "startDate", String.format(Locale.US, "%tF", new Date(System.currentTimeMillis() - 40 * 86400000L)));
        ActivityController<MainPagerActivity> c = Robolectric.buildActivity(MainPagerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        shadowOf(c.get()).clearNextStartedActivities();
        return c;
    }

    /**
     * Runs the drawer item's action as a tap would, drains the looper, and returns the intent it
     * started, or null.
     */
    private Intent select(Activity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Presses OK on the latest dialog; used after drawer items that ask before they start
     * anything.
     */
    private Intent ok(Activity a) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void inactiveShowsSettingsButtonAfterConsent() {
        // With consent already declined, the consent dialog shown at startup is dismissed again.
        ConsentManager.getInstance().setStatus(ConsentStatus.USER_SAID_NO);
        MainPagerActivity a = start(false).get();
        assertTrue(shadowOf(ShadowDialog.getShownDialogs().get(0)).hasBeenDismissed());
        assertEquals(View.VISIBLE, a.findViewById(R.id.inactiveAppLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adWrapper).getVisibility());
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // The notes and calendar entries stay hidden while the reminder is inactive.
        assertFalse(menu.findItem(R.id.nav_notes).isVisible() || menu.findItem(R.id.nav_calendar).isVisible());
        a.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsPreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activeOpensTodaysPageInStoredColourAndWarnsOfDisabledNotifications() {
        // With notifications disabled, the active screen shows a snackbar whose action opens the
        // app's notification settings.
        shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        PrefUtil.putString(ctx, "pillPackColor", "3");
        ActivityController<MainPagerActivity> c = start(true);
        MainPagerActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The activity's pack colour must equal the colour resolved from a context themed with the
        // stored value "3".
        assertEquals(ThemeUtils.resolveColor(ThemeUtils.getThemedContext(ctx, "3"), R.attr.colorPillPack), ThemeUtils.resolveColor(a, R.attr.colorPillPack));

        View bar = a.snackbar.getView();
        assertEquals(ctx.getString(R.string.troubleshooting_notifications_disabled_text), text(bar, com.google.android.material.R.id.snackbar_text));
        assertEquals(ctx.getString(R.string.enable), text(bar, com.google.android.material.R.id.snackbar_action));
        bar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        PrefUtil.putString(ctx, "pillPackColor", "5");
        // After the stored colour changes, a restart recreates the activity, so the controller now
        // holds a new instance.
        c.pause().stop().restart().start();
        ShadowLooper.idleMainLooper();
        assertNotSame(a, c.get());
    }

    @Test
    public void drawerOpensScreensDialogsAndMails() {
        MainPagerActivity a = start(true).get();
        // ids and screens are parallel arrays: each drawer id must start the activity at the same
        // index.
        int[] ids = {R.id.nav_troubleshooting, R.id.nav_configuration, R.id.nav_calendar, R.id.nav_notes, R.id.nav_store};
        Class<?>[] screens = {TroubleshootingActivity.class, SettingsPreferenceActivity.class, CalendarActivity.class, NoteListActivity.class, StoreActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), select(a, ids[i]).getComponent().getClassName());
        }
        select(a, R.id.nav_about);
        assertEquals("Pill Reminder v2.6.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // By default the Facebook entry starts an intent with the "fb" scheme.
        assertEquals("fb", select(a, R.id.nav_facebook).getScheme());
        // With checkActivities(true), starting an intent that no activity resolves throws, so the
        // entry falls back to the web address, which is made resolvable here; the check is turned
        // off again afterwards.
        shadowOf((Application) ctx).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage"));
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        assertEquals(web.getData(), select(a, R.id.nav_facebook).getData());
        shadowOf((Application) ctx).checkActivities(false);

        // Recommend starts a chooser, and the share intent travels in EXTRA_INTENT.
        Intent share = select(a, R.id.nav_recommend).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Pill Reminder", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(ctx.getString(R.string.recommend_text, "Pill Reminder")));
        // Rate and error reporting start nothing at first; only OK in their dialog starts the
        // store link or the mail.
        assertNull(select(a, R.id.nav_rate));
        assertEquals("appmarket://details?id=com.tallevel.pillreminder", ok(a).getDataString());
        assertEquals("info@app.example", select(a, R.id.contact_support).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNull(select(a, R.id.nav_error_reporting));
        // The error mail attaches two files, an .xml file and a .txt file, both served through the
        // app's file provider.
        ArrayList<Uri> files = ok(a).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertTrue(files.get(0).getPath().endsWith(".xml"));
        assertTrue(files.get(1).getPath().endsWith(".txt"));
        for (Uri file : files) {
            assertEquals("com.tallevel.pillreminder.fileprovider", file.getAuthority());
        }
    }
}
