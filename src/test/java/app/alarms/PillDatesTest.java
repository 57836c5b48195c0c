/*
 * Checks PillDates against a pack that started 30 days ago. day(n) from testsupport.Background
 * gives the date n days from today, and daysTo turns a result back into such an offset. The
 * default preferences give a 28-day pack, 21 pill days then placebo days, and the "placebo"
 * preference switches the placebo days off.
 */
package app.alarms;

import static testsupport.Background.day;

import static app.alarms.PillDates.PillType.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import app.prefs.PrefUtil;
import app.util.DateTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class PillDatesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Whole days from today to date, negative for past dates.
     */
    private int daysTo(Calendar date) {
        return DateTimeUtil.daysBetween(day(0).getTime(), date.getTime());
    }

    @Test
    public void cycleDaysWrapAtThePackLengthAndDayTypesFollowThePlaceboSwitch() {
        // %tF writes the date as yyyy-MM-dd, the form startDate is stored in.
        PrefUtil.putString(ctx, "startDate", String.format(Locale.US, "%tF", day(-30)));
        // Three parallel arrays. Offset -31 falls before the start (cycle day 0, no pill) and -30
        // is day 1. -2 would be day 29, so it wraps to day 1 of the second pack, and today (offset
        // 0) is day 3.
        int[] cycleDays = {0, 1, 21, 22, 28, 1, 3};
        PillDates.PillType[] types = {NO_PILL, NORMAL_PILL, NORMAL_PILL, PLACEBO_PILL, PLACEBO_PILL, NORMAL_PILL, NORMAL_PILL};
        int[] offsets = {-31, -30, -10, -9, -3, -2, 0};
        for (int i = 0; i < offsets.length; i++) {
            assertEquals(cycleDays[i], PillDates.getCycleDayNumber(ctx, day(offsets[i])));
            assertEquals(types[i], PillDates.getPillTypeForDate(ctx, day(offsets[i])));
        }
        // The current pack began at offset -2, and the period start is expected there.
        assertEquals(-2, daysTo(PillDates.getPeriodStart(ctx)));
        // The next pack is expected 28 days after -2, at offset 26.
        assertEquals(26, daysTo(PillDates.getCycleStartDate(ctx)));

        // Without placebo the cycle keeps its length and the placebo days have no pill.
        PrefUtil.putBoolean(ctx, "placebo", false);
        assertEquals(28, PillDates.getCycleLength(ctx));
        assertEquals(NORMAL_PILL, PillDates.getPillTypeForDate(ctx, day(-10)));
        assertEquals(NO_PILL, PillDates.getPillTypeForDate(ctx, day(-9)));

        // A start still ahead: the period starts on it and today has no pill.
        PrefUtil.putString(ctx, "startDate", String.format(Locale.US, "%tF", day(5)));
        // With the start at day(5), the period start is expected five days ahead.
        assertEquals(5, daysTo(PillDates.getPeriodStart(ctx)));
        assertEquals(NO_PILL, PillDates.getTodayPillType(ctx));
    }
}
