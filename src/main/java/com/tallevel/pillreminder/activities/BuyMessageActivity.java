/*
 * Shows the buy message from DateFormatter in an info dialog over a see-through activity. The
 * activity finishes when the dialog is dismissed, so no empty screen is left behind.
 */
package com.tallevel.pillreminder.activities;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tallevel.pillreminder.R;

import app.alarms.DateFormatter;
import app.alarms.ThemeUtils;
import app.util.DialogUtil;

/**
 * Opened from the buy notification: a see-through screen that shows the buy message and closes
 * with it.
 */
public class BuyMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        // The theme and the overlay style are applied before super.onCreate, so the window is
        // built with them.
        getTheme().applyStyle(R.style.ScreensDialogOverlay, true);
        super.onCreate(savedInstanceState);

        AlertDialog dialog = DialogUtil.buildInfoDialog(this, DateFormatter.getBuyMessageTitle(this), DateFormatter.getBuyMessageText(this), null);
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }
}
