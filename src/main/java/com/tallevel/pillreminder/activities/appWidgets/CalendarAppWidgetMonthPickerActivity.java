package com.tallevel.pillreminder.activities.appWidgets;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.workers.CalendarAppWidgetUpdateWorker;

import app.alarms.ThemeUtils;
import app.dialogs.MonthPickerDialog;
import widgets.AppWidgetAlarmScheduler;

/**
 * Opened from a calendar widget's month title: a see-through screen with the month picker. The
 * picked month is drawn on that widget by its worker.
 */
public class CalendarAppWidgetMonthPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        getTheme().applyStyle(R.style.ScreensDialogOverlay, true);
        super.onCreate(savedInstanceState);

        final int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (savedInstanceState == null) {
            new MonthPickerDialog().setListener(new MonthPickerDialog.OnMonthSetListener() {
                @Override
                public void onMonthSet(int month, int year) {
                    AppWidgetAlarmScheduler.enqueueUpdateWithData(CalendarAppWidgetMonthPickerActivity.this, new int[]{appWidgetId}, CalendarAppWidgetUpdateWorker.class, "CalendarAppWidgetUpdateWorker", CalendarAppWidgetUpdateWorker.buildInputData(null, year, month));
                }

                @Override
                public void onCancel() {}
            }).setDismissAction(this::finish).show(getSupportFragmentManager(), "monthPicker");
        }
    }
}
