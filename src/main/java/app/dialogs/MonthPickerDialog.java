/*
 * Shows a two-wheel month and year chooser inside an AlertDialog and reports the pick through
 * OnMonthSetListener. onCreateDialog inflates the layout and fills the month wheel with locale
 * month names. It bounds the year wheel around the current year and links the two wheels so that
 * wrapping the month wheel steps the year. OK passes both wheel values to the listener and Cancel
 * calls its onCancel; each does nothing when setListener was never called.
 */
package app.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.tallevel.pillreminder.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import ui.fragments.DismissibleDialog;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MonthPickerDialog extends DismissibleDialog {

    /**
     * Optional callback; both button handlers check it for null before calling it.
     */
    protected OnMonthSetListener listener;
    /**
     * Both wheels are assigned in onCreateDialog and read later by the month change listener and
     * the OK handler.
     */
    protected NumberPicker monthPicker;
    protected NumberPicker yearPicker;

    /**
     * Get the dialog to display.
     *
     * @return Dialog to display.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_fragment_month_picker, null);

        // Get views
        yearPicker = (NumberPicker) dialogView.findViewById(R.id.yearNumberPicker);
        monthPicker = (NumberPicker) dialogView.findViewById(R.id.monthNumberPicker);

        // The length of this array sets the month wheel's upper bound and the two wrap indices
        // checked in the change listener.
        String[] monthNames = new DateFormatSymbols(Locale.getDefault()).getMonths();

        // Setup month picker
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(monthNames.length - 1);
        monthPicker.setDisplayedValues(monthNames);
        // Starts on the current month. Calendar.MONTH is 0-based, so the wheel index, and the
        // month later passed to onMonthSet, are 0-based too.
        monthPicker.setValue(Calendar.getInstance().get(Calendar.MONTH));

        // Move the year along when the month wheel wraps around
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A forward wrap from the last index to 0 advances the year by one, unless the
                // year wheel is already at its maximum.
                if (newVal == 0 && oldVal == monthNames.length - 1){
                    int newYear = yearPicker.getValue() + 1;
                    if (newYear <= yearPicker.getMaxValue()){
                        yearPicker.setValue(newYear);
                    }
                }
                else if (newVal == monthNames.length - 1 && oldVal == 0 ){
                    // A backward wrap from 0 to the last index steps the year back by one, but
                    // never below the year wheel's minimum.
                    int newYear = yearPicker.getValue() - 1;
                    if (newYear >= yearPicker.getMinValue()){
                        yearPicker.setValue(newYear);
                    }
                }
            }
        });

        // Setup year picker
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // For current year Y the wheel spans Y-25 to Y+100 and starts at Y.
        yearPicker.setMinValue(Calendar.getInstance().get(Calendar.YEAR) - 25);
        yearPicker.setMaxValue(Calendar.getInstance().get(Calendar.YEAR) + 100);
        yearPicker.setValue(Calendar.getInstance().get(Calendar.YEAR));
        // With wrapping off, scrolling stops at Y-25 and Y+100 instead of jumping from one end to
        // the other.
        yearPicker.setWrapSelectorWheel(false);

        // Build dialog
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The values come straight from the wheels: month is the 0-based index and
                        // year is the full year number.
                        if (listener != null){
                            listener.onMonthSet(monthPicker.getValue(), yearPicker.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null){
                            listener.onCancel();
                        }
                    }
                })
                .setView(dialogView)
                .create();
        // Back and a touch outside the dialog also close it, in addition to the two buttons.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Set on month set listener.
     *
     * @param listener On month set listener.
     *
     * @return This dialog for set chaining.
     */
    public MonthPickerDialog setListener(OnMonthSetListener listener) {
        this.listener = listener;

        return this;
    }

    /**
     * Callback for the picked month.
     */
    public interface OnMonthSetListener {
        /**
         * On month set.
         *
         * @param month Selected month.
         * @param year Selected year.
         */
        void onMonthSet(int month, int year);

        /**
         * On cancel.
         */
        void onCancel();
    }
}
