/*
 * Loads the month after the displayed one; it needs no date math, because rendering leaves
 * firstDay on the first of the next month.
 */
package app.dialogs;

import android.view.View;

import java.util.Calendar;

import app.store.AppInstallUtils;

class NextMonthListener implements View.OnClickListener {
    final MonthRenderTask renderTask;

    NextMonthListener(MonthRenderTask renderTask) {
        this.renderTask = renderTask;
    }

    @Override
    public void onClick(View v) {
        // Navigation is skipped when ensureInstalled returns false.
        if (!AppInstallUtils.ensureInstalled(renderTask.calendarDialog.getActivity(), "com.tallevel.pillreminderwidget", true)) return;

        renderTask.calendarDialog.loadMonth(renderTask.firstDay.get(Calendar.YEAR), renderTask.firstDay.get(Calendar.MONTH));
    }
}
