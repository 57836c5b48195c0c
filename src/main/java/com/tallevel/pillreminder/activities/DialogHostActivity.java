/*
 * Subclasses supply the dialog through createDialog. onCreate themes the see-through window, shows
 * the dialog as a fragment, and finishes the activity when the dialog is dismissed.
 */
package com.tallevel.pillreminder.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevel.pillreminder.R;

import app.alarms.ThemeUtils;
import ui.fragments.DismissibleDialog;

/**
 * A see-through screen in the app's theme that shows one dialog and closes with it.
 */
public abstract class DialogHostActivity extends AppCompatActivity {

    protected abstract DismissibleDialog createDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        getTheme().applyStyle(R.style.ScreensDialogOverlay, true);
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the dialog itself, so creating it again
        // would show two.
        if (savedInstanceState == null) {
            createDialog().setDismissAction(this::finish).show(getSupportFragmentManager(), "dialog");
        }
    }
}
