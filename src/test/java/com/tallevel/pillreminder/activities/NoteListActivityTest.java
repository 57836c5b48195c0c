/*
 * Tests NoteListActivity, which lists the notes of one year chosen in a spinner, newest first. A
 * tap on a row opens the day editor, and saving the editor reloads the list. The note() helper
 * stores notes on the 10th of a month, and row() builds a row view straight from the adapter and
 * returns its "title|description" text.
 */
package com.tallevel.pillreminder.activities;

import static testsupport.Background.settle;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tallevel.pillreminder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.Calendar;

import app.data.Note;
import app.util.DateTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class NoteListActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The current year; notes are placed in it and in the year before.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Saves the text as the note for the 10th of that month and returns that day's midnight.
     */
    private Calendar note(int year, int month, String text) {
        Note note = Note.load(ctx, DateTimeUtil.dateAt(year, month, 10, 0, 0), true);
        note.setNote(text);
        note.save(ctx);
        return DateTimeUtil.dateAt(year, month, 10, 0, 0);
    }

    private String row(ListView list, int position) {
        // Asks the adapter for a fresh row view, so nothing needs to be laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.titleTextView)).getText() + "|" + ((TextView) row.findViewById(R.id.descTextView)).getText();
    }

    @Test
    public void yearListShowsNotesNewestFirstAndATapEditsTheDay() throws Exception {
        String january = DateTimeUtil.formatDate(note(year, Calendar.JANUARY, "first").getTime(), ctx);
        Calendar february = note(year, Calendar.FEBRUARY, "second");
        note(year - 1, Calendar.JUNE, "last year");
        // A day that is only marked taken has no note and must not appear, so this year lists two
        // rows.
        Note.setTaken(ctx, DateTimeUtil.dateAt(year, Calendar.MARCH, 5, 0, 0), true);
        NoteListActivity a = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        settle();

        // The spinner offers six years, from this year back to year - 5.
        assertEquals(6, a.yearSpinner.getCount());
        assertEquals(year + "," + (year - 5), a.yearSpinner.getItemAtPosition(0) + "," + a.yearSpinner.getItemAtPosition(5));
        ListView list = a.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first puts February at position 0 and January at position 1.
        assertEquals(january + "|first", row(list, 1));

        // A tap opens the day in the editor; a save reloads the year.
        list.performItemClick(null, 0, 0);
        settle();
        DialogFragment editor = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("pillEdit");
        assertEquals(february.getTimeInMillis(), editor.getArguments().getLong("date"));
        AlertDialog dialog = (AlertDialog) editor.getDialog();
        ((EditText) dialog.findViewById(R.id.noteEditText)).setText("edited");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(DateTimeUtil.formatDate(february.getTime(), ctx) + "|edited", row(list, 0));

        // The year before holds only the June note.
        a.yearSpinner.setSelection(1);
        settle();
        assertTrue(list.getAdapter().getCount() == 1 && row(list, 0).endsWith("|last year"));
        // Two years back has no notes, so the list is hidden and the empty text is shown instead.
        a.yearSpinner.setSelection(2);
        settle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.noNotesTextView).getVisibility());
    }
}
