/*
 * A dialog preference whose persisted value is a yyyy-MM-dd string. onSetInitialValue loads or
 * persists that string into dateValue and fills the summary. onBindDialogView sets the DatePicker
 * from dateValue, and onDialogClosed writes the picked day back to dateValue, to storage and to
 * the summary. All parsing and formatting go through getFormat, so the stored form does not depend
 * on the device locale.
 */
package com.tallevel.pillreminder.preferences.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.tallevel.pillreminder.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util.DateTimeUtil;

/**
 * Stores a date as a "yyyy-MM-dd" string and shows it in the summary in the device's date format.
 */
public class DatePreference extends DialogPreference {

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_date);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * Returns a new formatter on each call, so no SimpleDateFormat instance is shared. Locale.US
     * keeps the digits and separators fixed, so a stored value parses the same on every device.
     */
    protected static SimpleDateFormat getFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * Parses a stored "yyyy-MM-dd" date; the result is that day at 00:00.
     */
    public static Date parseDate(String date) throws ParseException {
        return getFormat().parse(date);
    }

    /**
     * Today in the default time zone, in the stored form; used as the fallback when nothing is
     * stored.
     */
    public static String getTodayString() {
        return getFormat().format(new Date());
    }

    /**
     * The stored string. It is null only when the XML default was null and nothing was restored.
     */
    protected String dateValue;
    /**
     * Assigned on each bind and read only in onDialogClosed, which runs after a bind.
     */
    protected DatePicker datePicker;

    protected void updateSummary(String date) {
        try {
            // The stored day is parsed, then formatted by DateTimeUtil in the device's date format
            // for display.
            setSummary(DateTimeUtil.formatDate(parseDate(date), getContext()));
        } catch (ParseException e) {
            // An unparseable value is shown in the summary as it is.
            setSummary(date);
        }
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        datePicker = (DatePicker) v.findViewById(R.id.datePicker);
        Calendar cal = Calendar.getInstance();
        try {
            // A null dateValue falls back to today's string. Calendar.getInstance already holds
            // the current moment, so a parse failure leaves the picker on today as well.
            cal.setTime(parseDate(dateValue != null ? dateValue : getTodayString()));
        } catch (ParseException e) {
            // A missing or unparseable value opens the picker on today.
        }
        // Calendar.MONTH is 0-based, the same base that DatePicker.updateDate takes, so no
        // adjustment is needed.
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Clearing focus commits a value still being typed into the picker before it is read.
            datePicker.clearFocus();
            // The picker's fields are rebuilt into a date at 00:00 and formatted back into the
            // stored form, so only the day is kept.
            dateValue = getFormat().format(DateTimeUtil.dateAt(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0).getTime());
            persistString(dateValue);
            updateSummary(dateValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default attribute is read as a string, the same form as the persisted value.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // On restore, use the persisted string, or today if none was stored. Otherwise the XML
        // default is persisted right away.
        if (restoreValue) {
            dateValue = getPersistedString(getTodayString());
        } else {
            // The cast relies on the default being the string from onGetDefaultValue; a null
            // default stays null.
            dateValue = (String) defaultValue;
            persistString(dateValue);
        }

        updateSummary(dateValue);
    }
}
