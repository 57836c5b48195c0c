/*
 * Defines the single pills table and opens the database file. Every Note call builds a new helper
 * and closes it when done. The day column is UNIQUE, which is what lets Note.save replace a day's
 * row with CONFLICT_REPLACE instead of adding a second one.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one row per day that has a note or a taken pill. The day is stored as a
 * yyyyMMdd number, so a change of time zone never moves a record to another day.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "pillreminder.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_PILLS = "pills";
    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_NOTE = "note";
    public static final String COLUMN_TAKEN = "taken";
    public static final String COLUMN_TAKEN_DATE = "taken_date";

    public DatabaseHelper(Context context) {
        // The application context keeps the helper from holding on to the activity or service that
        // created it.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS: two threads opening a new database at once may both get here.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PILLS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DAY + " INTEGER NOT NULL UNIQUE, "
                + COLUMN_NOTE + " TEXT, "
                + COLUMN_TAKEN + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_TAKEN_DATE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version so far.
    }
}
