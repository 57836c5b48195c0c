/*
 * Loads the month chosen in MonthPickerDialog into the owning CalendarDialog; the listener
 * receives month before year, while loadMonth takes year first.
 */
package app.dialogs;

class MonthPickSubscriber implements MonthPickerDialog.OnMonthSetListener {
    final MonthPickerClickListener clickListener;

    MonthPickSubscriber(MonthPickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onMonthSet(int month, int year) {
        clickListener.renderTask.calendarDialog.loadMonth(year, month);
    }

    @Override
    public void onCancel() {}
}
