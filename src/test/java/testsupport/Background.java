/*
 * Test helpers: settle() alternately idles Robolectric's main looper and blocks on a no-op barrier
 * queued on AsyncTask's serial executor, and day() builds dates through DateTimeUtil.
 */
package testsupport;

import android.os.AsyncTask;

import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.FutureTask;

import app.util.DateTimeUtil;

/**
 * Lets the app's AsyncTasks and the main looper run to the end, and names days relative to today.
 */
public class Background {

    public static void settle() throws Exception {
        // Three rounds cover chains up to three deep of looper posts that start new tasks; the
        // serial executor runs tasks in order, so the barrier finishes only after everything
        // queued before it.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            FutureTask<?> barrier = new FutureTask<>(() -> 0);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            barrier.get();
        }
        // Delivers to the looper whatever the last round's tasks posted.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Midnight of today plus offset days.
     */
    public static Calendar day(int offset) {
        Calendar day = DateTimeUtil.todayAt(0, 0);
        DateTimeUtil.addDaysAtHour(day, offset, 0);
        return day;
    }
}
