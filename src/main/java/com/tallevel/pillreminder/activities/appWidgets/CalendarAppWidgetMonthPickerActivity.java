/*
 * Hosts a MonthPickerDialog for the one calendar widget whose id arrives in the launching intent.
 * A picked month and year are packed by CalendarAppWidgetUpdateWorker.buildInputData and enqueued
 * for that single widget through AppWidgetAlarmScheduler. The request uses the worker name that
 * updateAppWidgets also uses, so it queues behind any pending redraw.
 */
package com.tallevel.pillreminder.activities.appWidgets;

import android.appwidget.AppWidgetManager;

import com.tallevel.pillreminder.activities.DialogHostActivity;
import com.tallevel.pillreminder.workers.CalendarAppWidgetUpdateWorker;

import app.dialogs.MonthPickerDialog;
import ui.fragments.DismissibleDialog;
import widgets.AppWidgetAlarmScheduler;

/**
 * Opened from a calendar widget's month title: the month picker. The picked month is drawn on that
 * widget by its worker.
 */
public class CalendarAppWidgetMonthPickerActivity extends DialogHostActivity {

    @Override
    protected DismissibleDialog createDialog() {
        // The id is read before the listener is built so the anonymous class can capture it as
        // final. A missing extra gives INVALID_APPWIDGET_ID, which is passed on unchanged.
        final int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        return new MonthPickerDialog().setListener(new MonthPickerDialog.OnMonthSetListener() {
            @Override
            public void onMonthSet(int month, int year) {
                AppWidgetAlarmScheduler.enqueueUpdateWithData(CalendarAppWidgetMonthPickerActivity.this, new int[]{appWidgetId}, CalendarAppWidgetUpdateWorker.class, "CalendarAppWidgetUpdateWorker", CalendarAppWidgetUpdateWorker.buildInputData(null, year, month));
            }

            @Override
            public void onCancel() {}
        });
    }
}
