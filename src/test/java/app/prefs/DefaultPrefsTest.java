/*
 * Checks that DefaultPrefs.setDefaults keeps values already stored and fills the rest in the types
 * their readers expect. It also checks that ReminderPrefs builds a custom pill pack from two
 * string keys. Both tests work on the shared application preferences.
 */
package app.prefs;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alarms.PillPack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DefaultPrefsTest {

    @Test
    public void setDefaultsFillsOnlyAbsentKeysInTheTypesTheReadersExpect() {
        Context context = RuntimeEnvironment.getApplication();
        // Values stored before setDefaults must survive it.
        PrefUtil.putString(context, "hour", "07:30");
        PrefUtil.putBoolean(context, "placebo", false);

        DefaultPrefs.setDefaults(context);

        assertEquals("07:30", PrefUtil.getString(context, "hour", null));
        // The placebo flag is read with a true fallback, so this fails if the stored false was
        // overwritten or removed.
        assertFalse(PrefUtil.getBoolean(context, "placebo", true));
        assertEquals(60, ReminderPrefs.getEatRepeatInterval(context));
        assertEquals(1, ReminderPrefs.getBuyReminderDay(context));
        assertEquals(0xCCFF99CC, PrefUtil.getInt(context, "calBgColor"));
        PillPack pack = ReminderPrefs.getPillType(context);
        assertEquals(28, pack.getTotalPills());
        assertEquals(21, pack.getCycleLength());
    }

    @Test
    public void customizedPackIsBuiltFromItsTwoKeys() {
        Context context = RuntimeEnvironment.getApplication();
        PrefUtil.putString(context, "pillType", "customized");
        // Both counts are stored as strings; 24 active pills plus 4 break days give a 28-pill pack
        // with a 28-day cycle.
        PrefUtil.putString(context, "custom_active_pills", "24");
        PrefUtil.putString(context, "custom_break_days", "4");

        PillPack pack = ReminderPrefs.getPillType(context);

        assertEquals(28, pack.getTotalPills());
        assertEquals(24, pack.getActivePills());
        assertEquals(4, pack.getEffectivePlaceboPills());
        assertEquals(28, pack.getCycleLength());
    }
}
