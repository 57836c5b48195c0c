/*
 * Shows a notice that the timezone changed, with the stored reminder time formatted for the
 * current locale inserted into the message. It has only an OK button, which dismisses the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.tallevel.pillreminder.R;

import app.prefs.ReminderPrefs;
import app.util.DateTimeUtil;
import ui.fragments.DismissibleDialog;

public class TimezoneChangedDialog extends DismissibleDialog {
    /**
     * Get the dialog to display.
     *
     * @return Dialog to display.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The reminder time is read from preferences and formatted each time the dialog is built,
        // then substituted into the message's format placeholder.
        String reminderTime = DateTimeUtil.formatTime(ReminderPrefs.getReminderTime(getActivity()).toCalendar().getTime(), getActivity());
        String message = String.format(getString(R.string.timezone_changed_msg),reminderTime);

        // Build dialog.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.timezone_changed_title))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // OK calls dismiss. Back or an outside touch also closes the dialog, because it
                        // is cancelable.
                        dismiss();
                    }
                })
                .create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
