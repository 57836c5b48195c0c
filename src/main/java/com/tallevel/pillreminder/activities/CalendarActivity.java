package com.tallevel.pillreminder.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevel.pillreminder.R;

import app.alarms.ThemeUtils;
import app.dialogs.CalendarDialog;

/**
 * A see-through screen that shows the calendar dialog and closes with it.
 */
public class CalendarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        getTheme().applyStyle(R.style.ScreensDialogOverlay, true);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            new CalendarDialog().setDismissAction(this::finish).show(getSupportFragmentManager(), "calendar");
        }
    }
}
