/*
 * Loads the month before the displayed one, behind the same ensureInstalled check as the other
 * navigation listeners.
 */
package app.dialogs;

import android.view.View;

import java.util.Calendar;

import app.store.AppInstallUtils;

class PrevMonthListener implements View.OnClickListener {
    final MonthRenderTask renderTask;

    PrevMonthListener(MonthRenderTask renderTask) {
        this.renderTask = renderTask;
    }

    @Override
    public void onClick(View v) {
        if (!AppInstallUtils.ensureInstalled(renderTask.calendarDialog.getActivity(), "com.tallevel.pillreminderwidget", true)) return;

        // Rendering has already advanced the calendar to the following month
        renderTask.firstDay.add(Calendar.MONTH, -2);
        // Calendar.add carries across years: after January is shown firstDay is 1 February, and
        // minus two months gives 1 December of the previous year.
        renderTask.calendarDialog.loadMonth(renderTask.firstDay.get(Calendar.YEAR), renderTask.firstDay.get(Calendar.MONTH));
    }
}
