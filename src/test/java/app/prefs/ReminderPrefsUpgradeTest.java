/*
 * Runs ReminderPrefs.upgradePreferences on empty preferences and on preferences with an older
 * stored version and legacy keys. The first case checks the values a first start writes. The
 * second checks that legacy keys are turned into current ones and then removed. Both cases must
 * end with the same stored version.
 */
package app.prefs;

import static org.junit.Assert.*;

import android.app.Application;
import android.text.format.DateFormat;

import com.tallevel.pillreminder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderPrefsUpgradeTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartStoresTheStartDateDefaultsTextsTimeZoneAndVersion() {
        ReminderPrefs.upgradePreferences(ctx);

        // Compared against today's date as year-month-day, so the check assumes the day does not
        // change between the upgrade and this line.
        assertEquals(DateFormat.format("yyyy-MM-dd", new Date()).toString(), PrefUtil.getString(ctx, "startDate", ""));
        assertEquals("21 + 7", PrefUtil.getString(ctx, "pillType", ""));
        assertEquals(ctx.getString(R.string.eat_notification_default_title), PrefUtil.getString(ctx, "notificationTitle", ""));
        assertEquals(ctx.getString(R.string.eat_notification_default_text), PrefUtil.getString(ctx, "notificationText", ""));
        assertEquals(TimeZone.getDefault().getID(), PrefUtil.getString(ctx, "lastTimezone", ""));
        assertEquals(260, PrefUtil.getInt(ctx, "curentVersion"));
    }

    @Test
    public void legacyKeysMigrate() {
        // An older stored version sends the upgrade down the migration path rather than the
        // first-start one, as the absent startDate below shows.
        PrefUtil.putInt(ctx, "curentVersion", 100);
        PrefUtil.putString(ctx, "numPills", "24");
        PrefUtil.putInt(ctx, "appLaunches", 25);
        PrefUtil.putBoolean(ctx, "widgetBuyReminderDontShowAgain", true);
        ReminderPrefs.upgradePreferences(ctx);

        // A legacy count of 24 pills becomes the "24 + 4" pack type, and the placebo flag is
        // stored false.
        assertEquals("24 + 4", PrefUtil.getString(ctx, "pillType", ""));
        assertFalse(PrefUtil.getBoolean(ctx, "placebo", true));
        assertTrue(PrefUtil.getBoolean(ctx, "rateAppShown", false));
        assertTrue(PrefUtil.getBoolean(ctx, "buyWidgetShown", false));
        assertFalse(PrefUtil.getBoolean(ctx, "rateWidgetShown", false));
        // startDate is listed because the migration path, unlike a first start, does not write it.
        for (String key : new String[]{"numPills", "appLaunches", "widgetBuyReminderDontShowAgain", "startDate"}) {
            assertFalse(key, PrefUtil.getPrefs(ctx).contains(key));
        }
        assertEquals(260, PrefUtil.getInt(ctx, "curentVersion"));
    }
}
