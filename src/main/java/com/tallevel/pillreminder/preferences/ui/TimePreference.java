/*
 * Stores a time of day as an "HH:mm" string preference and edits it in a dialog with a TimePicker,
 * whose 12 or 24 hour mode follows the device setting. TimeOfDay is the parsed form: parseTime
 * reads the stored string, toString writes it back zero-padded, and formatTime gives the
 * locale-formatted text used as the summary. The picker exists only once the dialog view is bound,
 * so the picker-reading helper falls back to the stored string before that.
 */
package com.tallevel.pillreminder.preferences.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.tallevel.pillreminder.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class TimePreference extends DialogPreference {

    /**
     * Constructor
     */
    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_time);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * Current hour and minute, used whenever there is no usable stored time.
     */
    protected static TimeOfDay getCurrentTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return new TimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Parses a string to get a time of day
     */
    public static TimeOfDay parseTime(String time) throws ParseException{
        // Splits on ':' and reads the first two parts as hour and minute, so "7:5" gives 7 and 5
        // and extra parts are ignored. Any failure, including a null string, a missing colon or a
        // non-number, ends in a ParseException at offset 0.
        try{
            String[] parts = time.split(":");
            return new TimeOfDay(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
        catch(Exception ex){};

        throw new ParseException("parseTime",0);
    }

    /**
     * The value last read or confirmed, in "HH:mm" form.
     */
    protected String timeValue;

    protected String getPickerValue(){
        // Before the dialog is bound there is no picker, so the stored value is returned.
        if (timePicker == null) return(timeValue);
        return(toTimeString(new TimeOfDay(timePicker.getCurrentHour(), timePicker.getCurrentMinute())));
    }

    protected void setPickerTime(String time) {
        TimeOfDay tod;

        try {
            // A null time falls back to the current time, as does an unparsable one below.
            tod = parseTime(time == null ? toTimeString(getCurrentTime()) : time);
        } catch (ParseException e) {
            tod = getCurrentTime();
        }

        // Needs timePicker to be set, so it runs only after onBindDialogView has looked it up.
        timePicker.setCurrentHour(tod.getHour());
        timePicker.setCurrentMinute(tod.getMinute());
    }

    protected void updateSummary(String time) {
        try {
            setSummary(parseTime(time).formatTime(getContext()));
        } catch (ParseException e) {
            setSummary(time);
        }
    }

    protected TimePicker timePicker;
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        timePicker = (TimePicker)v.findViewById(R.id.timePicker);
        // The picker follows the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        setPickerTime(timeValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult){
            // clearFocus makes the picker take in a value still being typed into one of its fields
            // before it is read.
            timePicker.clearFocus();
            timeValue = getPickerValue();
            persistString(timeValue);
            updateSummary(timeValue);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Only this class's SavedState is unpacked here; any other state goes straight to the base
        // class.
        if(state == null || !state.getClass().equals(SavedState.class)){
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Runs after the base class has reshown the dialog, whose binding created the picker.
        setPickerTime(getPickerValue());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // The picker value is saved only while the dialog is open; otherwise the persisted string
        // is enough.
        if(getDialog() == null || !getDialog().isShowing()){
            return superState;
        }

        SavedState myState = new SavedState(superState);
        myState.timeValue = getPickerValue();
        return myState;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        super.onSetInitialValue(restoreValue, defaultValue);
        if (restoreValue) {
            // A missing stored value falls back to the time at which this runs.
            timeValue = getPersistedString(TimePreference.getDefaultTime());
        } else {
            // Without a stored value the XML default is used and written back, so later reads find
            // it.
            timeValue = (String)defaultValue;
            persistString(timeValue);
        }

        updateSummary(timeValue);
    }

    public static String getDefaultTime() {
        return  toTimeString(getCurrentTime());
    }

    protected static String toTimeString(TimeOfDay timeOfDay) {
        // Uses TimeOfDay.toString, the same format parseTime reads back.
        return timeOfDay.toString();
    }

    /**
     * Carries the picker's time string across a configuration change while the dialog is open,
     * written and read after the base state.
     */
    private static class SavedState extends BaseSavedState {
        String timeValue;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel p) {
            super(p);
            timeValue = p.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(timeValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * Time of day representation
     */
    public static class TimeOfDay {
        protected int hour, minute;

        /**
         * Constructor
         */
        public TimeOfDay(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Convierte la hora en Calendar con fecha actual, y segundos y milisegundos seteados a 0
         */
        public Calendar toCalendar() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        /**
         * Formatea la hora en HH:mm ó Timeformat (Dependiendo de is24)
         */
        public String formatTime(Context context) {
            // DateFormat.getTimeFormat follows the user's time setting, so 13:05 shows as "13:05"
            // or "1:05 PM".
            return DateFormat.getTimeFormat(context).format(toCalendar().getTime());
        }

        @Override
        public String toString() {
            // "%2s" pads to two characters with a space, which is then turned into 0: hour 7 and
            // minute 5 give "07:05".
            return    String.format("%2s",getHour()).replace(' ', '0') + ":" +
                    String.format("%2s",getMinute()).replace(' ', '0');
        }
    }
}
