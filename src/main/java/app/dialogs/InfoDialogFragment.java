/*
 * Shows where today falls in the pill cycle, using the current cycle day and cycle length from
 * PillDates. Day 1 gets the start message, a day equal to the length gets the end message, and any
 * other day gets the cycle message plus the formatted cycle start date.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tallevel.pillreminder.R;

import app.alarms.DateFormatter;
import app.alarms.PillDates;
import app.util.DateTimeUtil;
import ui.fragments.DismissibleDialog;

public class InfoDialogFragment extends DismissibleDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        int day = PillDates.getCurrentCycleDay(getActivity());
        int length = PillDates.getCycleLength(getActivity());

        String message;
        // The day 1 check runs first, so with a cycle length of 1 the start message wins over the
        // end message.
        if (day == 1) {
            message = DateFormatter.getStartDayMessage(getActivity());
        }
        else if (day == length) {
            message = DateFormatter.getEndDayMessage(getActivity());
        }
        else {
            message = DateFormatter.getCycleMessage(getActivity());
            // A blank line separates the cycle message from "<startDate label>: <formatted date>".
            message += "\n\n"+getString(R.string.startDate)+": "+DateTimeUtil.formatDate(PillDates.getCycleStartDate(getActivity()).getTime(), getActivity());
        }

        // This uses the AndroidX AlertDialog builder, unlike the framework builder in the About
        // dialog.
        dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(DateFormatter.getTitle(getActivity()))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                })
                .create();

        // Back and taps outside dismiss it too; only the OK handler calls dismiss().
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
