/*
 * Hosts EatMessageDialog through DialogHostActivity, which themes the screen and closes it once
 * the dialog is dismissed.
 */
package com.tallevel.pillreminder.activities;

import app.dialogs.EatMessageDialog;
import ui.fragments.DismissibleDialog;

/**
 * Opened from the eat notification: asks whether the pill was taken.
 */
public class EatMessageActivity extends DialogHostActivity {

    @Override
    protected DismissibleDialog createDialog() {
        return new EatMessageDialog();
    }
}
