/*
 * Hosts CalendarDialog through DialogHostActivity, which themes the screen and finishes it once
 * the dialog is dismissed.
 */
package com.tallevel.pillreminder.activities;

import app.dialogs.CalendarDialog;
import ui.fragments.DismissibleDialog;

/**
 * A see-through screen that shows the calendar dialog and closes with it.
 */
public class CalendarActivity extends DialogHostActivity {

    @Override
    protected DismissibleDialog createDialog() {
        return new CalendarDialog();
    }
}
