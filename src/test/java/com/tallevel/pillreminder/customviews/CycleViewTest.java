/*
 * Checks the cycle view on each of the main pager's first three pages, where each page shows one
 * 28-day pack. start seeds preferences so the cycle began 30 days ago, builds the main activity
 * and returns the three pages' CycleViews. draw renders a view onto a bitmap canvas and returns
 * the shadow canvas's record of what was drawn plus the arc count, which count then tallies. The
 * second test also opens the day editor with a tap and checks that the page reloads after a save
 * or after the taken broadcast.
 */
package com.tallevel.pillreminder.customviews;

import static testsupport.Background.day;
import static testsupport.Background.settle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.view.MotionEvent;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.MainPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import app.data.Note;
import app.prefs.*;
import app.util.DateTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class CycleViewTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * With placebo false, seven nodes per pack are drawn as pill_void. With true, seven are drawn
     * as pill_in_colored, as the tests below assert.
     */
    private CycleView[] start(boolean placebo) throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderPrefs.upgradePreferences(ctx);
        PrefUtil.putBoolean(ctx, "active", true);
        PrefUtil.putBoolean(ctx, "placebo", placebo);
        // %tF formats the calendar as yyyy-MM-dd.
        PrefUtil.putString(ctx, "startDate", String.format(Locale.US, "%tF", day(-30)));
        FragmentActivity a = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        settle();
        CycleView[] pages = new CycleView[3];
        for (int i = 0; i < 3; i++) {
            // FragmentPagerAdapter tags each page fragment with the pager id and the position,
            // which is how each page's view is found.
            pages[i] = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView().findViewById(R.id.cycle_view);
        }
        return pages;
    }

    private static String draw(CycleView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // getDescription lists the drawn resources. The arc count from the paint history is
        // appended as rings=N for the ring check.
        return shadowOf(canvas).getDescription() + " rings=" + shadowOf(canvas).getArcPaintHistoryCount();
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "a x a x" split on "x" gives three pieces, which means two matches. The part is
        // a regex.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void pagesStepByWholePacksAndPlaceboOffDaysAreNoPillDays() throws Exception {
        CycleView[] pages = start(false);
        for (int page = 0; page < 3; page++) {
            // Pages step by 28 days: page 0 starts 30 days ago, page 1 two days ago, and page 2 in
            // 26 days.
            assertEquals(28, pages[page].nodes.length);
            assertEquals(0, DateTimeUtil.daysBetween(day(-30 + 28 * page).getTime(), pages[page].nodes[0].date.getTime()));
        }
        // The 21st node of page 1 is still enabled, while without placebo seven nodes are drawn as
        // pill_void.
        assertTrue(pages[1].nodes[20].enabled);
        assertEquals(7, count(draw(pages[1]), "pill_void "));
    }

    @Test
    public void packShowsTheCycleAndATapEditsTheDay() throws Exception {
        Note.setTaken(ctx, day(-1), true);
        Note note = Note.load(ctx, day(-2), true);
        note.setNote("headache");
        note.save(ctx);
        CycleView view = start(true)[1];

        // Page 1 starts two days ago, so yesterday is node 1 and today is node 2.
        assertEquals(0, DateTimeUtil.daysBetween(day(-2).getTime(), view.nodes[0].date.getTime()));
        String drawn = draw(view);
        // The counts add up to 28 nodes: 1 taken yesterday, 7 pill_in_colored and 20 pill_in. The
        // note from two days ago adds one note icon, and a single ring is drawn.
        assertEquals(1, count(drawn, "pill_out "));
        assertEquals(7, count(drawn, "pill_in_colored "));
        assertEquals(20, count(drawn, "pill_in "));
        assertEquals(1, count(drawn, "drawable/note "));
        assertTrue(drawn.endsWith("rings=1"));

        // A tap on today's node opens the editor; a saved pill reloads the page.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.nodeXs[2], view.nodeYs[2], 0));
        settle();
        DialogFragment editor = (DialogFragment) ((FragmentActivity) view.getContext()).getSupportFragmentManager().findFragmentByTag("pillEdit");
        // The editor is keyed to today: its date argument equals day(0) in milliseconds.
        assertEquals(day(0).getTimeInMillis(), editor.getArguments().getLong("date"));
        AlertDialog dialog = (AlertDialog) editor.getDialog();
        CheckBox taken = dialog.findViewById(R.id.pillTakenCheckBox);
        // Marks the box pressed before the click, as a real touch would.
        taken.setPressed(true);
        taken.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The node now reads taken without the activity being rebuilt, so the page reloaded after
        // the save.
        assertTrue(view.nodes[2].taken);

        // So does the "taken" broadcast of the notification action.
        Note.setTaken(ctx, day(-2), true);
        // Two days ago is marked directly and only the broadcast is sent, so the reload below can
        // come only from the broadcast.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("WearActionReceiver.broadcast.PILL_EATEN"));
        settle();
        assertTrue(view.nodes[0].taken);
    }
}
