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

        assertEquals(DateFormat.format("yyyy-MM-dd", new Date()).toString(), PrefUtil.getString2(ctx, "startDate", ""));
        assertEquals("21 + 7", PrefUtil.getString2(ctx, "pillType", ""));
        assertEquals(ctx.getString(R.string.eat_notification_default_title), PrefUtil.getString2(ctx, "notificationTitle", ""));
        assertEquals(ctx.getString(R.string.eat_notification_default_text), PrefUtil.getString2(ctx, "notificationText", ""));
        assertEquals(TimeZone.getDefault().getID(), PrefUtil.getString2(ctx, "lastTimezone", ""));
        assertEquals(260, PrefUtil.getInt2(ctx, "curentVersion"));
    }

    @Test
    public void legacyKeysMigrate() {
        PrefUtil.putInt2(ctx, "curentVersion", 100);
        PrefUtil.putString2(ctx, "numPills", "24");
        PrefUtil.putInt2(ctx, "appLaunches", 25);
        PrefUtil.putBoolean2(ctx, "widgetBuyReminderDontShowAgain", true);
        ReminderPrefs.upgradePreferences(ctx);

        assertEquals("24 + 4", PrefUtil.getString2(ctx, "pillType", ""));
        assertFalse(PrefUtil.getBoolean2(ctx, "placebo", true));
        assertTrue(PrefUtil.getBoolean2(ctx, "rateAppShown", false));
        assertTrue(PrefUtil.getBoolean2(ctx, "buyWidgetShown", false));
        assertFalse(PrefUtil.getBoolean2(ctx, "rateWidgetShown", false));
        for (String key : new String[]{"numPills", "appLaunches", "widgetBuyReminderDontShowAgain", "startDate"}) {
            assertFalse(key, PrefUtil.getPrefs(ctx).contains(key));
        }
        assertEquals(260, PrefUtil.getInt2(ctx, "curentVersion"));
    }
}
