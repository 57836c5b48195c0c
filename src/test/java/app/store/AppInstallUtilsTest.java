/*
 * Opens the notification icon picker from the real settings screen and clicks icons in its first
 * row to check the icon pack gate. A locked icon brings up the purchase offer and leaves the
 * picker open and the preference unset, while a free icon stores its value. Once the pack is in
 * the shadow package manager, the reopened picker lets the formerly locked icon be stored. The
 * preference's row is found by scanning the screen's root adapter, because
 * PreferenceScreen.onItemClick takes a position.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.SettingsPreferenceActivity;
import com.tallevel.pillreminder.preferences.ui.IconPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.PrefUtil;

/**
 * The icon pack gate: the icons above the free ones need the icon pack.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInstallUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static TextView message(Dialog dialog) {
        return dialog.findViewById(android.R.id.message);
    }

    @Test
    public void iconsAboveTheFreeOnesNeedTheIconPack() {
        SettingsPreferenceActivity activity = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
        // Idling runs the pending fragment commit so the settings fragment and its preference
        // screen exist.
        ShadowLooper.idleMainLooper();
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settingsContainer)).getPreferenceScreen();
        IconPreference icons = (IconPreference) screen.findPreference("notificationIcon");
        int row = 0;
        while (screen.getRootAdapter().getItem(row) != icons) row++;
        screen.onItemClick(null, null, row, 0);
        ShadowLooper.idleMainLooper();
        Dialog picker = icons.getDialog();
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.iconsLayout)).getChildAt(0);
        // The third child of the first row is free and the fourth is locked; the values they store
        // are read back below.
        View free = firstRow.getChildAt(2).findViewById(R.id.iconImageButton);
        View locked = firstRow.getChildAt(3).findViewById(R.id.iconImageButton);

        locked.performClick();
        ShadowLooper.idleMainLooper();
        Dialog offer = ShadowDialog.getLatestDialog();
        // startsWith allows more text after the buy message in the offer.
        assertTrue(message(offer).getText().toString().startsWith(app.getString(R.string.buy_icon_pack_message)));
        assertTrue(picker.isShowing());
        // The locked click must not write the preference at all, not even a default.
        assertFalse(PrefUtil.getPrefs(app).contains("notificationIcon"));

        free.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, PrefUtil.getInt(app, "notificationIcon"));

        PackageInfo pack = new PackageInfo();
        pack.packageName = "com.tallevel.pillremindericons";
        shadowOf(app.getPackageManager()).installPackage(pack);
        screen.onItemClick(null, null, row, 0);
        ShadowLooper.idleMainLooper();
        // The views are looked up again in the reopened dialog, so the row reflects the pack now
        // being installed.
        firstRow = (ViewGroup) ((ViewGroup) icons.getDialog().findViewById(R.id.iconsLayout)).getChildAt(0);
        firstRow.getChildAt(3).findViewById(R.id.iconImageButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7, PrefUtil.getInt(app, "notificationIcon"));
    }
}
