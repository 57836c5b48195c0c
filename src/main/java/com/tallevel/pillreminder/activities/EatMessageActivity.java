package com.tallevel.pillreminder.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevel.pillreminder.R;

import app.alarms.ThemeUtils;
import app.dialogs.EatMessageDialog;

/**
 * Opened from the eat notification: a see-through screen that asks whether the pill was taken and
 * closes with the dialog.
 */
public class EatMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        getTheme().applyStyle(R.style.ScreensDialogOverlay, true);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            new EatMessageDialog().setDismissAction(this::finish).show(getSupportFragmentManager(), "eatMessage");
        }
    }
}
