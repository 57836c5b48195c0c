package com.tallevel.pillreminder.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevel.pillreminder.R;

import app.alarms.ThemeUtils;
import app.dialogs.TimezoneChangedDialog;

/**
 * Opened from the time zone notification: a see-through screen that shows the new reminder time
 * and closes with the dialog.
 */
public class TimeZoneChangedMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        getTheme().applyStyle(R.style.ScreensDialogOverlay, true);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            new TimezoneChangedDialog().setDismissAction(this::finish).show(getSupportFragmentManager(), "timezoneChanged");
        }
    }
}
