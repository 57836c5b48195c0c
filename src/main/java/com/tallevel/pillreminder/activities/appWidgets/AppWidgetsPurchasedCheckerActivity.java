/*
 * A see-through host whose onResume and onWindowFocusChanged together decide when it closes. The
 * first onResume asks AppInstallUtils.ensureInstalled to offer the widgets package and records the
 * offer in offerShown. A later onResume finishes the screen once the package is present, first
 * redrawing every widget if updateWidgetsExtra is true. Getting the focus back after the offer was
 * shown also finishes the screen.
 */
package com.tallevel.pillreminder.activities.appWidgets;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevel.pillreminder.R;

import app.alarms.ThemeUtils;
import app.store.AppInstallUtils;
import widgets.AppWidgetAlarmScheduler;

/**
 * Opened from a widget while the widgets add-on is missing: a see-through screen that offers the
 * add-on. Once it is installed, the widgets are redrawn (with updateWidgetsExtra) and the screen
 * closes; it also closes when the offer is left without installing.
 */
public class AppWidgetsPurchasedCheckerActivity extends AppCompatActivity {
    public static final String updateWidgetsExtra = "updateWidgetsExtra";

    /**
     * Set once per instance and never cleared. It is not saved, so a recreated screen makes the
     * offer again.
     */
    protected boolean offerShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        // ScreensDialogOverlay is layered on the current theme with force true. Both steps run
        // before super.onCreate so the window is created with them.
        getTheme().applyStyle(R.style.ScreensDialogOverlay, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the offer the first time; coming back from the install page checks again.
        if (!offerShown && !AppInstallUtils.ensureInstalled(this, "com.tallevel.pillreminderwidget", true)) {
            // Set only when ensureInstalled returns false. When it returns true on the first pass,
            // the else branch runs at once and finishes the screen if the package is installed.
            offerShown = true;
        } else if (AppInstallUtils.isPackageInstalled(this, "com.tallevel.pillreminderwidget")) {
            if (getIntent().getBooleanExtra(updateWidgetsExtra, false)) {
                AppWidgetAlarmScheduler.updateAppWidgets(this);
            }
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The screen gets the focus back once the offer is closed.
        if (hasFocus && offerShown) {
            finish();
        }
    }
}
