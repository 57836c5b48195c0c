/*
 * Exercises the launch reminder manager through repeated checkAndShow calls on one activity, with
 * shadow dialogs and the shadow package manager standing in for screens and installed add-ons.
 * launch finds a new dialog by comparing the latest shadow dialog before and after the call.
 * accept presses the positive button and returns the intent it started. The second test seeds the
 * remLaunches counter directly to jump to the launch just before a reminder, so each case needs a
 * single call.
 */
package app.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import com.tallevel.pillreminder.R;

import app.alarms.ReminderDialogs;
import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;
import app.store.AppInstallUtils;
import app.util.AppUtil;

/**
 * The launch count: which reminder comes next, don't-show-again, availability by add-on and the
 * legacy launch flags.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchReminderManagerTest {
    private Activity activity;
    private LaunchReminderManager reminders;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        reminders = ReminderDialogs.getReminderDialogs(activity);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A package installed in the shadow package manager counts as a present add-on for the
        // availability checks.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Launches once; returns the reminder dialog it showed, or null. */
    private AlertDialog launch() {
        Dialog before = ShadowDialog.getLatestDialog();
        reminders.checkAndShow(activity);
        Dialog after = ShadowDialog.getLatestDialog();
        // Reference comparison: a launch that shows nothing leaves the latest dialog unchanged, so
        // null means no reminder appeared.
        return after != before ? (AlertDialog) after : null;
    }

    private Intent accept(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work so that the started activity is recorded before it
        // is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void everyEighthLaunchShowsTheNextReminderInOrder() {
        String[] shownKeys = {"rateAppShown", "recommendAppShown", "buyWidgetShown", "buyIconPackShown"};
        // Reminders come on launches 8, 16, 24 and 32, one per shownKeys entry; launch / 8 - 1
        // maps 8 to index 0 and 32 to index 3. Launch 40 shows nothing because all four have been
        // used.
        for (int launch = 1; launch <= 40; launch++) {
            AlertDialog dialog = launch();
            assertEquals("launch " + launch, launch % 8 == 0 && launch <= 32, dialog != null);
            if (dialog != null) {
                assertTrue(PrefUtil.getBoolean(activity, shownKeys[launch / 8 - 1], false));
            }
            // The next launch shows one: the eat alarm opens the main screen for it.
            assertEquals("launch " + launch, launch % 8 == 7 && launch < 32, reminders.isActive(activity));

            if (launch == 16) {
                // Launch 16 is the recommend reminder: accepting opens a chooser whose shared text
                // ends with the store link on its own line.
                Intent chooser = accept(dialog);
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
                assertTrue(text.endsWith("\n" + AppUtil.getHuaweiStoreUrl()));
            } else if (launch == 24) {
                assertEquals("appmarket://details?id=com.tallevel.pillreminderwidget", accept(dialog).getDataString());
            }
        }
        // Each checkAndShow call adds one to remLaunches, so 40 launches leave 40.
        assertEquals(40, PrefUtil.getInt(activity, "remLaunches"));
        // The widget add-on is never installed in this test, so its rate flag stays unset.
        assertFalse(PrefUtil.getBoolean(activity, "rateWidgetShown", false));
    }

    @Test
    public void legacyFlagsDontShowAgainAndAddOnsDecideTheNext() {
        // 25 legacy launches had shown the rate and the widget offer.
        PrefUtil.putInt(activity, "appLaunches", 25);
        ReminderPrefs.upgradePreferences(activity);
        assertFalse(PrefUtil.getPrefs(activity).contains("appLaunches"));

        // The icon pack offer (as a locked icon shows it), refused with "don't show again" ticked.
        assertFalse(AppInstallUtils.ensureInstalled(activity, "com.tallevel.pillremindericons", true));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> checkBox = new ArrayList<>();
        // Finds the checkbox by its visible label text in the dialog's view tree.
        offer.getWindow().getDecorView().findViewsWithText(checkBox, activity.getString(R.string.dont_show_again), View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) checkBox.get(0)).setChecked(true);
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PrefUtil.getBoolean(activity, "buyIconPackDontShowAgain", false));

        // Seeding 7 makes the next launch the eighth. Rate was already marked shown by the legacy
        // flags, so the recommend reminder comes next.
        PrefUtil.putInt(activity, "remLaunches", 7);
        assertNotNull(launch());
        assertTrue(PrefUtil.getBoolean(activity, "recommendAppShown", false));
        PrefUtil.putInt(activity, "remLaunches", 15);
        // At the sixteenth launch the widget offer was marked shown by the legacy flags, and the
        // icon pack offer was refused for good, so nothing shows.
        assertNull(launch());

        install("com.tallevel.pillreminderwidget");
        // With the widget installed, neither buy offer is available, so getFirstDialog returns
        // null.
        assertNull(reminders.getFirstDialog(activity, new String[]{"buyWidget", "buyIconPack"}));
        PrefUtil.putInt(activity, "remLaunches", 23);
        // The installed widget turns the twenty-fourth launch's offer into rating the widget
        // instead of buying it.
        assertEquals("appmarket://details?id=com.tallevel.pillreminderwidget", accept(launch()).getDataString());
        assertTrue(PrefUtil.getBoolean(activity, "rateWidgetShown", false));

        install("com.tallevel.pillremindericons");
        PrefUtil.putInt(activity, "remLaunches", 31);
        assertEquals("appmarket://details?id=com.tallevel.pillremindericons", accept(launch()).getDataString());
        assertTrue(PrefUtil.getBoolean(activity, "rateIconPackShown", false));
        // Installing the icon pack turns its slot into a rate offer, and the buy flag stays unset.
        assertFalse(PrefUtil.getBoolean(activity, "buyIconPackShown", false));
    }
}
