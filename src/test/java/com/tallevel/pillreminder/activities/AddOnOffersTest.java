/*
 * Runs the main pager activity and its related screens as a new user would, and checks where each
 * offer leads by reading the next started activity's data URI. An add-on appears by installing its
 * package in the shadow package manager. The screens pick up the change only after a lifecycle
 * step, so the tests drive pause and resume after each install. setUp clears the static
 * MainPagerActivity.wasActive so that one test's launches do not shape the next.
 */
package com.tallevel.pillreminder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.tallevel.pillreminder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.PrefUtil;
import consent.ConsentManager;
import consent.ConsentStatus;

/**
 * The add-on and rating offers on the screens: the store, the launch reminder, the popup offer,
 * Rate in the drawer and the ad banner with its consent, as a new user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnOffersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainPagerActivity.wasActive = null;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static ActivityController<MainPagerActivity> launch() {
        // setup runs create, start and resume; idling afterwards lets posted dialogs and menu
        // updates happen before any assertion.
        ActivityController<MainPagerActivity> controller = Robolectric.buildActivity(MainPagerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String startedUri(android.app.Activity activity) {
        ShadowLooper.idleMainLooper();
        // Idles first so that the click's posted start is recorded; getNextStartedActivity also
        // removes the intent it returns.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void storeOffersInstallPagesThenRatings() {
        MainPagerActivity main = launch().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_store, 0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());

        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class, store).setup();
        StoreActivity activity = controller.get();
        Button widgets = activity.findViewById(R.id.storeWidgetsButton);
        Button icons = activity.findViewById(R.id.storeIconPackButton);
        assertEquals(app.getString(R.string.install), widgets.getText().toString());
        assertEquals(app.getString(R.string.install), icons.getText().toString());
        icons.performClick();
        assertEquals("appmarket://details?id=com.tallevel.pillremindericons", startedUri(activity));

        install("com.tallevel.pillreminderwidget");
        // After pause and resume the widget button reads rate, because the widget is now
        // installed, while the icon button still reads install.
        controller.pause().resume();
        assertEquals(app.getString(R.string.store_rate), widgets.getText().toString());
        assertEquals(app.getString(R.string.install), icons.getText().toString());
        widgets.performClick();
        assertEquals("appmarket://details?id=com.tallevel.pillreminderwidget", startedUri(activity));
    }

    @Test
    public void eighthLaunchShowsTheRateReminder() {
        PrefUtil.putBoolean(app, "active", true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        launch();
        // The first launch counts as 1 and leaves no dialog showing.
        assertEquals(1, PrefUtil.getInt(app, "remLaunches"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Seeding 7 makes the next launch the eighth, which brings the rate reminder.
        PrefUtil.putInt(app, "remLaunches", 7);
        MainPagerActivity main = launch().get();
        assertEquals(8, PrefUtil.getInt(app, "remLaunches"));
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The rate message has one %s placeholder; splitting on it gives the fixed text before and
        // after it, so the inserted value is not checked.
        String[] rateMessage = app.getString(R.string.rateMessage).split("%s");
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith(rateMessage[0]) && message.endsWith(rateMessage[1]));
        assertTrue(PrefUtil.getBoolean(app, "rateAppShown", false));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("appmarket://details?id=com.tallevel.pillreminder", startedUri(main));
        // Read with a true fallback, so false shows that accepting stored the don't-show-again
        // flag as false.
        assertFalse(PrefUtil.getBoolean(app, "appReminderDontShowAgain", true));
    }

    @Test
    public void popupOfferAndRateFollowAvailability() {
        ActivityController<MainPagerActivity> controller = launch();
        MainPagerActivity main = controller.get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // With no add-on installed, the popup item offers the widgets.
        assertTrue(menu.findItem(R.id.show_popup_message_menu_item).isVisible());
        assertTrue(menu.findItem(R.id.show_popup_message_menu_item).getTitle().toString().contains(app.getString(R.string.store_item_widgets)));

        shadowOf(main).clickMenuItem(R.id.show_popup_message_menu_item);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("appmarket://details?id=com.tallevel.pillreminderwidget", startedUri(main));

        install("com.tallevel.pillreminderwidget");
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(menu.findItem(R.id.show_popup_message_menu_item).getTitle().toString().contains(app.getString(R.string.store_item_icon_pack)));
        install("com.tallevel.pillremindericons");
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // Once both add-ons are installed, nothing is left to offer and the item is hidden.
        assertFalse(menu.findItem(R.id.show_popup_message_menu_item).isVisible());

        // Rate, refused with "don't show again", leaves the drawer.
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_rate).isVisible());
        drawer.performIdentifierAction(R.id.nav_rate, 0);
        AlertDialog rate = latestDialog();
        // The don't-show-again box is ticked before the negative button, so the refusal is stored
        // for good.
        findCheckBox(rate.getWindow().getDecorView()).setChecked(true);
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        controller.pause().stop().restart().start().resume();
        assertFalse(drawer.findItem(R.id.nav_rate).isVisible());
    }

    private static CheckBox findCheckBox(View view) {
        // Depth-first search that returns the first CheckBox found, or null when the tree has
        // none.
        if (view instanceof CheckBox) return (CheckBox) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void bannerShowsUntilAnAddOnIsInstalled() {
        MainPagerActivity main = launch().get();
        ViewGroup mainBanner = main.findViewById(R.id.adWrapper);
        assertEquals(View.VISIBLE, mainBanner.getVisibility());
        // While no add-on is installed, the banner wrapper holds exactly one child.
        assertEquals(1, mainBanner.getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View notesBanner = Robolectric.buildActivity(NoteListActivity.class).setup().get().findViewById(R.id.adWrapper);
        assertEquals(View.VISIBLE, notesBanner.getVisibility());

        install("com.tallevel.pillremindericons");
        // The icon pack alone is enough to hide the banner on a newly built main screen and note
        // list.
        assertEquals(View.GONE, launch().get().findViewById(R.id.adWrapper).getVisibility());
        notesBanner = Robolectric.buildActivity(NoteListActivity.class).setup().get().findViewById(R.id.adWrapper);
        assertEquals(View.GONE, notesBanner.getVisibility());
    }

    @Test
    public void unknownConsentClosesTheMainScreen() {
        // With consent status UNKNOWN, the main screen finishes itself during launch.
        ConsentManager.getInstance().setStatus(ConsentStatus.UNKNOWN);
        MainPagerActivity main = launch().get();
        assertTrue(main.isFinishing());
    }
}
