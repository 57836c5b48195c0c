/*
 * Handles taps on the month title by opening MonthPickerDialog, whose choice MonthPickSubscriber
 * feeds back to loadMonth.
 */
package app.dialogs;

import android.view.View;

import app.store.AppInstallUtils;

class MonthPickerClickListener implements View.OnClickListener {
    final MonthRenderTask renderTask;

    MonthPickerClickListener(MonthRenderTask renderTask) {
        this.renderTask = renderTask;
    }

    @Override
    public void onClick(View v) {
        // Returns early, with no picker opened, when AppInstallUtils.ensureInstalled reports false
        // for the named package.
        if (!AppInstallUtils.ensureInstalled(renderTask.calendarDialog.getActivity(), "com.tallevel.pillreminderwidget", true)) return;

        new MonthPickerDialog()
                .setListener(new MonthPickSubscriber(this))
                .show(renderTask.calendarDialog.getActivity().getSupportFragmentManager(), "monthPicker");
    }
}
