/*
 * A single Robolectric test that walks EatAlarmState.shouldScheduleEatAlarm through its inputs. It
 * writes the "active", "lastEatAlarmSchedule" and "lastEatAlarmExec" preferences one at a time,
 * and calls markEatAlarmExecuted and resetEatAlarmState between checks.
 */
package app.alarms;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class EatAlarmStateTest {

    @Test
    public void shouldScheduleEatAlarmIsFalseOnlyWhenActiveAndLastCheckedBeforeTheLastReminder() {
        Context ctx = RuntimeEnvironment.getApplication();
        long dayAgo = System.currentTimeMillis() - 25 * 3600000L; // a reminder time has passed since
        // Fresh preferences, inactive and never scheduled: true is expected.
        assertTrue(EatAlarmState.shouldScheduleEatAlarm(ctx));
        PrefUtil.putLong(ctx, "lastEatAlarmSchedule", dayAgo);
        // Still inactive, so a recorded schedule time alone does not make the result false.
        assertTrue(EatAlarmState.shouldScheduleEatAlarm(ctx));
        PrefUtil.putBoolean(ctx, "active", true);
        // Active, with the last schedule 25 hours old: the one case here expected to be false.
        assertFalse(EatAlarmState.shouldScheduleEatAlarm(ctx));

        // The execution time, when there is one, counts instead of the schedule time.
        EatAlarmState.markEatAlarmExecuted(ctx);
        // markEatAlarmExecuted records an execution, after which true is expected again.
        assertTrue(EatAlarmState.shouldScheduleEatAlarm(ctx));
        PrefUtil.putLong(ctx, "lastEatAlarmExec", dayAgo);
        EatAlarmState.resetEatAlarmState(ctx);
        // Even with a day-old execution time stored, true is expected after the reset.
        assertTrue(EatAlarmState.shouldScheduleEatAlarm(ctx));
    }
}
