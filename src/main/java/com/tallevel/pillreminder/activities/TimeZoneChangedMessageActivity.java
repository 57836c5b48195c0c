/*
 * Supplies TimezoneChangedDialog through the createDialog hook of DialogHostActivity; nothing else
 * is overridden.
 */
package com.tallevel.pillreminder.activities;

import app.dialogs.TimezoneChangedDialog;
import ui.fragments.DismissibleDialog;

/**
 * Opened from the time zone notification: shows the new reminder time.
 */
public class TimeZoneChangedMessageActivity extends DialogHostActivity {

    @Override
    protected DismissibleDialog createDialog() {
        return new TimezoneChangedDialog();
    }
}
