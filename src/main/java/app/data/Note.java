/*
 * Maps one day's record to a row of the pills table and back. Every read goes through query, which
 * opens a DatabaseHelper, turns each row into a Note and closes the helper again. save writes a
 * single row the same way; because the day column is unique, it replaces any row already stored
 * for that day. Days are keyed by the yyyyMMdd number from toDay, and query rebuilds the midnight
 * Calendar from it, so records match by calendar day alone and ignore the time of day.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.db.DatabaseHelper;
import app.util.DateTimeUtil;

/**
 * The record of one day: its note, whether the pill was taken and when. Each call opens the
 * database and closes it again, so a restored backup file is read from the next call on.
 */
public class Note {
    /**
     * Midnight of the day.
     */
    protected Calendar date;
    protected String note;
    protected boolean taken;
    protected Calendar takenDate;

    protected Note(Calendar date) {
        // Dropping the time keeps getTimestamp at the day's midnight, whatever time the caller
        // passes in.
        this.date = DateTimeUtil.withTimeOfDay(date, 0, 0);
    }

    /**
     * Loads the record of the day. When none is stored, an empty record for the day is returned if
     * createIfMissing is true, and null otherwise.
     */
    public static Note load(Context context, Calendar date, boolean createIfMissing) {
        // The day column is unique, so at most one row can match.
        ArrayList<Note> notes = query(context, DatabaseHelper.COLUMN_DAY + " = ?", new String[]{String.valueOf(toDay(date))});

        if (notes.size() > 0) {
            return notes.get(0);
        }

        return createIfMissing ? new Note(date) : null;
    }

    /**
     * One record for every day of the month (month is zero-based), day 1 at index 0. Days with
     * nothing stored get an empty record.
     */
    public static ArrayList<Note> getForMonth(Context context, int year, int month) {
        // For March 2024 (month 2), firstDay is 20240300, so the range is 20240301 to 20240331. A
        // shorter month has no valid days past its last one.
        int firstDay = year * 10000 + (month + 1) * 100;
        ArrayList<Note> stored = query(context, DatabaseHelper.COLUMN_DAY + " BETWEEN ? AND ?", new String[]{String.valueOf(firstDay + 1), String.valueOf(firstDay + 31)});

        // Every day is first filled with an empty record, and then each stored record is put at
        // its day's index. The list therefore always has exactly daysInMonth entries.
        int daysInMonth = DateTimeUtil.dateAt(year, month, 1, 0, 0).getActualMaximum(Calendar.DAY_OF_MONTH);
        ArrayList<Note> result = new ArrayList<>();
        for (int day = 1; day <= daysInMonth; day++) {
            result.add(new Note(DateTimeUtil.dateAt(year, month, day, 0, 0)));
        }
        for (Note note : stored) {
            result.set(note.date.get(Calendar.DAY_OF_MONTH) - 1, note);
        }

        return result;
    }

    /**
     * The stored records of the year, oldest first. With withNoteOnly, only days that have a note.
     */
    public static ArrayList<Note> loadForYear(Context context, int year, boolean withNoteOnly) {
        String selection = DatabaseHelper.COLUMN_DAY + " BETWEEN ? AND ?" + (withNoteOnly ? " AND " + DatabaseHelper.COLUMN_NOTE + " IS NOT NULL" : "");

        // For 2024 the range is 20240101 to 20241231, which covers the whole year.
        return query(context, selection, new String[]{String.valueOf(year * 10000 + 101), String.valueOf(year * 10000 + 1231)});
    }

    /**
     * Marks the day's pill as taken now, or as not taken. A day already in that state is left as
     * it is, so a taken pill keeps its time.
     */
    public static void setTaken(Context context, Calendar date, boolean taken) {
        Note note = load(context, date, true);

        // The early return keeps the first taken time when a pill is marked taken twice, and it
        // skips a write that would change nothing.
        if (note.isTaken() == taken) {
            return;
        }

        note.setTaken(taken);
        // Marking a pill not taken clears its time, so a later take records a fresh one.
        note.setTakenDate(taken ? Calendar.getInstance() : null);
        note.save(context);
    }

    public static boolean isEatenOn(Context context, Calendar date) {
        return load(context, date, true).isTaken();
    }

    public static Date toDate(long timestamp) {
        return new Date(timestamp);
    }

    /**
     * Stores the record, replacing the one stored for the same day.
     */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_DAY, toDay(date));
        values.put(DatabaseHelper.COLUMN_NOTE, note);
        values.put(DatabaseHelper.COLUMN_TAKEN, taken ? 1 : 0);
        // A null takenDate is stored as SQL NULL, which query reads back as null.
        values.put(DatabaseHelper.COLUMN_TAKEN_DATE, takenDate != null ? takenDate.getTimeInMillis() : null);

        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            // CONFLICT_REPLACE deletes the stored row of the same day and inserts this one, so one
            // call covers both a new day and an existing one.
            helper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.TABLE_PILLS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        finally {
            helper.close();
        }
    }

    public boolean isTaken() {
        return taken;
    }

    public void setTaken(boolean taken) {
        this.taken = taken;
    }

    public String getNote() {
        return note;
    }

    /**
     * An empty text counts as no note.
     */
    public void setNote(String note) {
        this.note = (note == null || note.length() == 0) ? null : note;
    }

    public Calendar getTakenDate() {
        return takenDate;
    }

    public void setTakenDate(Calendar takenDate) {
        this.takenDate = takenDate;
    }

    /**
     * Milliseconds of the day's midnight.
     */
    public long getTimestamp() {
        return date.getTimeInMillis();
    }

    public String getTitle(Context context) {
        return DateTimeUtil.formatDate(date.getTime(), context);
    }

    /**
     * The day as a yyyyMMdd number, e.g. 20240315.
     */
    protected static int toDay(Calendar date) {
        return date.get(Calendar.YEAR) * 10000 + (date.get(Calendar.MONTH) + 1) * 100 + date.get(Calendar.DAY_OF_MONTH);
    }

    protected static ArrayList<Note> query(Context context, String selection, String[] selectionArgs) {
        ArrayList<Note> notes = new ArrayList<>();

        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            // The rows come ordered by day, which gives loadForYear its oldest-first order.
            Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_PILLS, null, selection, selectionArgs, null, null, DatabaseHelper.COLUMN_DAY + " ASC");
            try {
                while (cursor.moveToNext()) {
                    int day = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_DAY));
                    // The yyyyMMdd number is split back into its parts: 20240315 gives year 2024,
                    // zero-based month 3 - 1 = 2, and day 15.
                    Note note = new Note(DateTimeUtil.dateAt(day / 10000, day / 100 % 100 - 1, day % 100, 0, 0));
                    note.note = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_NOTE));
                    // Any non-zero value counts as taken.
                    note.taken = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_TAKEN)) != 0;
                    int takenDateIndex = cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_TAKEN_DATE);
                    // isNull is checked first, because getLong cannot report a missing value.
                    note.takenDate = cursor.isNull(takenDateIndex) ? null : DateTimeUtil.fromMillis(cursor.getLong(takenDateIndex));
                    notes.add(note);
                }
            }
            finally {
                cursor.close();
            }
        }
        finally {
            helper.close();
        }

        return notes;
    }
}
