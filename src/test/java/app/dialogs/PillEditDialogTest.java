/*
 * Drives the pill edit dialog inside a note list activity, opening it on days relative to today
 * and checking what its info line, taken box and note field show. The helpers share the last shown
 * dialog through a field, so open must run before click or any lookup on that dialog. The saved
 * and cancelled counters keep running across every open in the single test. Side effects are read
 * from the shadow alarm manager and from the unique widget update work in WorkManager.
 */
package app.dialogs;

import static testsupport.Background.day;
import static testsupport.Background.settle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkManager;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.NoteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import app.alarms.AlarmScheduler;
import app.data.Note;
import app.prefs.*;
import app.util.DateTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class PillEditDialogTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private FragmentActivity host;
    private AlertDialog dialog;
    /**
     * Listener callback counts across all dialogs opened in the test; they are never reset, so the
     * assertions expect running totals.
     */
    private int saved, cancelled;

    // Opens the editor on a day; returns its info line, null while hidden.
    private String open(int offset) throws Exception {
        PillEditDialog editor = PillEditDialog.newInstance(day(offset)).setListener(new PillEditDialog.PillEditListener() {
            public void onSaved() { saved++; }
            public void onCancel() { cancelled++; }
        });
        editor.show(host.getSupportFragmentManager(), "pillEdit");
        // DialogFragment.show commits its transaction asynchronously, so the dialog is read only
        // after settle.
        settle();
        dialog = (AlertDialog) editor.getDialog();
        TextView info = dialog.findViewById(R.id.pillInfo);
        // A hidden info line maps to null, which is how today's dialog is told apart: open(0) is
        // expected to return null.
        return info.getVisibility() == View.VISIBLE ? info.getText().toString() : null;
    }

    private void click(int id) throws Exception {
        View view = dialog.findViewById(id);
        view.setPressed(true);
        view.performClick();
        // Settling after the click lets the save or cancel work finish before stored notes, alarms
        // or enqueued work are read.
        settle();
    }

    private boolean eatReminderSet() {
        // Any pending alarm counts here, so this reads as the eat reminder only while nothing else
        // has scheduled an alarm.
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null;
    }

    private int widgetUpdates() throws Exception {
        // Counts the entries enqueued under the widget update's unique work name; get blocks on
        // the returned future.
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("CycleAppWidgetUpdateWorker.update").get().size();
    }

    @Test
    public void editorShowsTheDayAndOkSavesAndMovesTheEatReminder() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderPrefs.upgradePreferences(ctx);
        PrefUtil.putBoolean(ctx, "active", true);
        PrefUtil.putString(ctx, "hour", "00:00"); // today is the last scheduled day at any hour
        // A start ten days ago puts day -11 before the start, which the later no-pill check relies
        // on.
        PrefUtil.putString(ctx, "startDate", String.format(Locale.US, "%tF", day(-10)));
        // Taken at 08:00 on yesterday's date: yesterday's start in millis plus 8 × 3600000 ms.
        Calendar takenAt = DateTimeUtil.fromMillis(day(-1).getTimeInMillis() + 8 * 3600000L);
        Note past = Note.load(ctx, day(-1), true);
        past.setNote("headache");
        past.setTaken(true);
        past.setTakenDate(takenAt);
        past.save(ctx);
        host = Robolectric.buildActivity(NoteListActivity.class).setup().get();

        // A past pill day: taken box, taken time and note. Cancel changes nothing.
        assertEquals(ctx.getString(R.string.pill_confirmation_datetime, DateTimeUtil.formatDate(takenAt.getTime(), ctx), DateTimeUtil.formatTime(takenAt.getTime(), ctx)), open(-1));
        assertTrue(((CheckBox) dialog.findViewById(R.id.pillTakenCheckBox)).isChecked());
        EditText note = dialog.findViewById(R.id.noteEditText);
        assertEquals("headache", note.getText().toString());
        note.setText("changed");
        // button2 is the dialog's negative button; the edited note text must not reach storage.
        click(android.R.id.button2);
        assertEquals(1, cancelled);
        assertEquals("headache", Note.load(ctx, day(-1), false).getNote());

        // A future day: the scheduled time, no taken box. A day before the start: no pill.
        assertEquals(ctx.getString(R.string.pill_eat_scheduled, DateTimeUtil.formatDate(day(1).getTime(), ctx), DateTimeUtil.formatTime(day(0).getTime(), ctx)), open(1));
        assertEquals(View.GONE, dialog.findViewById(R.id.pillTakenCheckBox).getVisibility());
        dialog.dismiss();
        assertEquals(ctx.getString(R.string.no_need_to_eat_pill_past, DateTimeUtil.formatDate(day(-11).getTime(), ctx)), open(-11));
        dialog.dismiss();

        // Today: taking the pill saves it, cancels the eat reminder, refreshes the widgets and
        // tells the listener; untaking it sets the reminder again.
        AlarmScheduler.scheduleEatReminder(ctx);
        // The work count starts at 0, so the 1 checked after saving comes from this save alone.
        assertEquals(0, widgetUpdates());
        assertNull(open(0));
        click(R.id.pillTakenCheckBox);
        ((EditText) dialog.findViewById(R.id.noteEditText)).setText("late");
        // button1 is the positive button, which saves the ticked box and the new note.
        click(android.R.id.button1);
        Note today = Note.load(ctx, day(0), false);
        assertTrue(today.isTaken() && today.getTakenDate() != null);
        assertEquals("late", today.getNote());
        assertFalse(eatReminderSet());
        assertEquals(1, widgetUpdates());
        assertEquals(1, saved);
        // Today was saved as taken, so the box opens ticked and this click unticks it; saving the
        // untaken day schedules the eat reminder again.
        open(0);
        click(R.id.pillTakenCheckBox);
        click(android.R.id.button1);
        assertFalse(Note.isEatenOn(ctx, day(0)));
        assertTrue(eatReminderSet());
    }
}
