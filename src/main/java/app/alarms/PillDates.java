package app.alarms;

import android.content.Context;

import app.prefs.ReminderPrefs;
import app.util.DateTimeUtil;

import com.tallevel.pillreminder.preferences.ui.TimePreference;

import java.util.Calendar;

public class PillDates {

    public enum PillType {
        NO_PILL,
        NORMAL_PILL,
        PLACEBO_PILL
    }

    public static Calendar getPeriodStart(Context context) {
        //Primer día del periodo
        Calendar periodStartCal = DateTimeUtil.todayAt(0, 0);
        // Example: on cycle day 3 this is two days ago at 00:00, but never earlier than the start
        // date.
        DateTimeUtil.addDaysAtHour(periodStartCal, -getCurrentCycleDay(context)+1, 0);

        //Si el resultado es anterior a la fecha de inicio, se usará esta
        Calendar startCal = getStartDate(context);
        if (periodStartCal.before(startCal)){
            periodStartCal = startCal;
        }

        return periodStartCal;
    }

    public static Calendar getLastScheduleMidnight(Context context) {
        //Ultima alarma programada o que se programaria
        Calendar lastScheduleCal = getLastScheduleTime(context);
        lastScheduleCal.set(Calendar.HOUR_OF_DAY, 0);
        lastScheduleCal.set(Calendar.MINUTE, 0);

        return lastScheduleCal;
    }

    /**
     * Obtiene la fecha y hora de la ultima toma agendada o que se agendaría si no está encendida la alarma.
     * @param context
     * @return
     */
    public static Calendar getLastScheduleTime(Context context) {
        //Ultima alarma programada o que se programaria
        TimePreference.TimeOfDay reminderTime = ReminderPrefs.getReminderTime(context);
        Calendar cal = DateTimeUtil.todayAt(reminderTime.getHour(), reminderTime.getMinute());

        Calendar now = Calendar.getInstance();
        // Goes back whole days until the time is not after now, so a reminder at exactly now
        // counts as the last one.
        while (cal.after(now)) {
            DateTimeUtil.addDaysAtHour(cal, -1, reminderTime.getHour());
        }

        return cal;
    }

    public static int getCycleDayNumber(Context context, Calendar cal) {
        // Days since the start date, wrapped into the cycle and made 1-based. Example: length 28
        // and 30 days after the start give day 3. Dates before the start give 0 or less, which
        // getPillTypeForDate treats as no pill.
        int dayNo = DateTimeUtil.daysBetween(ReminderPrefs.getStartDate(context), cal.getTime());

        int totalDays = getCycleLength(context);
        if (dayNo >= totalDays) {
            dayNo %= totalDays;
        }

        return ++dayNo; //Corregir índice
    }
    
    /**
     * Obtiene la fecha del siguiente inicio de ciclo.
     * @param context
     * @return Calendario con la fecha del inicio del siguiente ciclo.
     */
    public static Calendar getCycleStartDate(Context context){
        Calendar cal = DateTimeUtil.todayAt(0, 0);
        Calendar startCal = DateTimeUtil.fromDate(ReminderPrefs.getStartDate(context));

        if (cal.before(startCal)) {
            cal = startCal;
        }
        else {
            // On cycle day 1, including the start date itself, this is a full cycle ahead.
            // Example: length 28 on day 1 gives today plus 28.
            int dayNo = getCurrentCycleDay(context);
            DateTimeUtil.addDaysAtHour(cal, getCycleLength(context)-dayNo+1, 0);
        }

        return cal;
    }
    
    /**
     * Calcula el día y la hora de la siguiente toma.
     * 
     * @param context
     * @return
     */
    public static Calendar getNextEatTime(Context context) {
    	//Siguiente fecha válida de toma
    	Calendar cal = DateTimeUtil.todayAt(0, 0);
    	Calendar periodStart = getPeriodStart(context);
    	if (periodStart.after(cal)) {
    		cal = periodStart;
    	}
		TimePreference.TimeOfDay time = ReminderPrefs.getReminderTime(context);
		cal.set(Calendar.HOUR_OF_DAY, time.getHour());
		cal.set(Calendar.MINUTE, time.getMinute());
    	Calendar now = Calendar.getInstance();
		if (cal.before(now)) {
    		DateTimeUtil.addDaysAtHour(cal, 1, time.getHour());
    	}
    	// Skips days without a pill. This ends only if some day in the cycle has one.
    	while (getPillTypeForDate(context, cal) == PillType.NO_PILL) {
    		DateTimeUtil.addDaysAtHour(cal, 1, time.getHour());
    	}
    	
    	return cal;
    }

    public static PillType getPillTypeForDate(Context context, Calendar date) {
        int cycleDay = getCycleDayNumber(context, date);
        PillPack pill = ReminderPrefs.getPillType(context);
        if (cycleDay > 0) {
            if (cycleDay <= pill.getActivePills()) {
                return PillType.NORMAL_PILL;
            }
            else if (cycleDay <= pill.getCycleLength()) {
                return PillType.PLACEBO_PILL;
            }
        }

        return PillType.NO_PILL;
    }

    public static int getCurrentCycleDay(Context context) {
        return getCycleDayNumber(context, DateTimeUtil.todayAt(0, 0));
    }

    /**
     * Always the total pill count, whether or not placebo is enabled. With placebo off, the
     * placebo days stay in the cycle as no-pill days.
     */
    public static int getCycleLength(Context context) {
        return ReminderPrefs.getPillType(context).getTotalPills();
    }

    public static Calendar getStartDate(Context context){
        return DateTimeUtil.fromDate(ReminderPrefs.getStartDate(context));
    }

    public static PillType getTodayPillType(Context context) {
        return getPillTypeForDate(context, DateTimeUtil.todayAt(0, 0));
    }
}
