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
    public Dialog X1(Bundle savedInstanceState) {
        Dialog dialog;

        int day = PillDates.getCurrentCycleDay(n());
        int length = PillDates.getCycleLength(n());

        String message;
        // Day 1 is checked first, so a cycle of length 1 shows the start message and not the end
        // one.
        if (day == 1) {
            message = DateFormatter.getStartDayMessage(n());
        }
        else if (day == length) {
            message = DateFormatter.getEndDayMessage(n());
        }
        else {
            message = DateFormatter.getCycleMessage(n());
            // Only middle days get this addition: a blank line, the start-date label, ": " and the
            // formatted date.
            message += "\n\n"+T(R.string.startDate)+": "+DateTimeUtil.formatDate(PillDates.getCycleStartDate(n()).getTime(), n());
        }

        dialog = new androidx.appcompat.app.b_2.a_2(n())
                .n(DateFormatter.getTitle(n()))
                .g(message)
                .k(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        S1();
                    }
                })
                .a();

        // Back and taps outside dismiss it too; only the OK handler calls S1().
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
