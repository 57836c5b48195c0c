/*
 * Reloads the calendar's current month after a day edit is saved, reaching CalendarDialog through
 * the DayClickListener and its render task; a cancel does nothing.
 */
package app.dialogs;

class EditPillDoneHandler implements PillEditDialog.PillEditListener{
    final DayClickListener dayClickListener;

    EditPillDoneHandler(DayClickListener dayClickListener) {
        this.dayClickListener = dayClickListener;
    }

    @Override
    public void onSaved() {
        dayClickListener.renderTask.calendarDialog.loadMonth(dayClickListener.renderTask.calendarDialog.year, dayClickListener.renderTask.calendarDialog.month);
    }

    @Override
    public void onCancel() {}
}
