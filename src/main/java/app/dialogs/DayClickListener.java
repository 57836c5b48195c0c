/*
 * Opens the pill edit dialog for one calendar day cell; an EditPillDoneHandler linked back through
 * this listener reloads the displayed month after a save.
 */
package app.dialogs;

import android.view.View;

import java.util.Calendar;

class DayClickListener implements View.OnClickListener {
    final MonthRenderTask renderTask;
    final Calendar dayCalendar;

    DayClickListener(MonthRenderTask renderTask, Calendar dayCalendar) {
        this.renderTask = renderTask;
        this.dayCalendar = dayCalendar;
    }

    @Override
    public void onClick(View v) {
        PillEditDialog.newInstance(dayCalendar)
                .setListener(new EditPillDoneHandler(this))
                .show(renderTask.calendarDialog.getActivity().getSupportFragmentManager(), "pillEdit");
    }
}
