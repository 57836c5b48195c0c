/*
 * Schedules and cancels four alarms through AlarmManager: the daily eat alarm, the repeat eat
 * reminder, the buy reminder and the midnight widget refresh. Each alarm is known by a broadcast
 * PendingIntent built for its own receiver, so the cancel and schedule methods must build it the
 * same way to reach the same alarm. Dates come from PillDates and ReminderPrefs, and all three
 * exact alarms go through scheduleAlarm, which picks the AlarmManager call by platform level.
 * rescheduleAllAlarms is the full reset: it cancels everything, reschedules if the reminder is
 * active, then resets EatAlarmState.
 */
package app.alarms;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.prefs.ReminderPrefs;
import app.util.AppUtil;
import app.util.DateTimeUtil;

import com.tallevel.pillreminder.activities.MainPagerActivity;
import com.tallevel.pillreminder.preferences.ui.TimePreference;
import com.tallevel.pillreminder.receivers.BuyAlarmReceiver;
import com.tallevel.pillreminder.receivers.EatAlarmReceiver;
import com.tallevel.pillreminder.receivers.EatReminderAlarmReceiver;
import com.tallevel.pillreminder.receivers.UpdateAppWidgetsAlarmReceiver;

import java.util.Calendar;

public class AlarmScheduler {

	public static void cancelBuyAlarm(Context context){
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent piBuyIntent = getBuyIntent(context);
		// AlarmManager.cancel removes any alarm whose intent is filter-equal to this one, so a
		// freshly built PendingIntent for the same receiver and request code 0 clears the alarm
		// set earlier; the other three cancel methods rely on the same matching.
		alarmMgr.cancel(piBuyIntent);		
		AppUtil.doNothing("Alarma de compra cancelada");
	}

	public static void cancelEatAlarm(Context context){
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent piEatIntent = getEatIntent(context);
		alarmMgr.cancel(piEatIntent);
		AppUtil.doNothing("Alarma de toma cancelada");
	}

	public static void cancelEatReminderAlarm(Context context){
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent piEatReminderIntent = getEatReminderIntent(context);
		alarmMgr.cancel(piEatReminderIntent);
		AppUtil.doNothing("Alarma de recordatorio de toma cancelada");
	}

	public static void cancelWidgetRefreshAlarm(Context context){
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent piWidgetRefresh = getWidgetRefreshIntent(context);
		alarmMgr.cancel(piWidgetRefresh);
		AppUtil.doNothing("Alarma de refresco de widget cancelada");
	}

	/**
	 * Calcula la primera toma futura a partir del inicio de ciclo y la hora de recordatorio.
	 * 
	 * @param context
	 * @return
	 */	
	public static Calendar computeFirstEatCalendar(Context context) {
		Calendar cal = PillDates.getCycleStartDate(context);
        TimePreference.TimeOfDay reminderTime = ReminderPrefs.getReminderTime(context);
		// Only the hour comes from the reminder time; the minutes and seconds stay as
		// getCycleStartDate returned them.
		cal.set(Calendar.HOUR_OF_DAY, reminderTime.getHour());
		
		// Retroceder al menos 6 horas y hasta llegar a las 9
		for (int i = 0; i < 6 || cal.get(Calendar.HOUR_OF_DAY) != 9; i++) {
			// The loop runs while i < 6 or the hour is not 9, so it always steps back at least six
			// hours and then keeps going until 9 o'clock. Example: hour 20 takes 6 steps to 14 and
			// 5 more to 9 on the same day, while hour 10 reaches 4 after 6 steps and runs on to 9
			// of the previous day.
			cal.add(Calendar.HOUR_OF_DAY, -1);
		}
		
		// En fin de semana la hora pasa a las 11
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); 
		// The weekday is read after stepping back, so a result that crossed into Saturday or
		// Sunday gets 11 o'clock instead of 9.
		if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
			cal.set(Calendar.HOUR_OF_DAY, 11);
		}
		
		//Buscar la primera toma futura
		Calendar now = Calendar.getInstance();
    	// Moves forward one whole cycle length of days at a time, keeping the hour, until the time
    	// is strictly after now; a time equal to now also moves. Example: with 28 total pills and
    	// a result 3 days ago, one step lands 25 days ahead.
    	while (!cal.after(now)) {
    		DateTimeUtil.addDaysAtHour(cal, PillDates.getCycleLength(context), cal.get(Calendar.HOUR_OF_DAY));
    	}
		
		return cal;
	}

	/**
	 * Cancels all alarms and schedules them again if the reminder is active.
	 *
	 * @param context
	 */
	public static void rescheduleAllAlarms(Context context) {
		// Cancel all current alarms
		cancelEatAlarm(context);
		cancelBuyAlarm(context);
		cancelEatReminderAlarm(context);
		cancelWidgetRefreshAlarm(context);

		// Only three alarms are set again here. The eat reminder stays cancelled until
		// scheduleEatReminder is called, and when the reminder is inactive nothing is rescheduled,
		// which leaves all four alarms off.
		if (ReminderPrefs.isActive(context)) {
			scheduleNextEatAlarm(context);
			scheduleBuyReminder(context);
			scheduleWidgetRefresh(context);
		}

		// Clear last eat alarm execution and record the schedule time
		EatAlarmState.resetEatAlarmState(context);
	}

	@SuppressLint("NewApi")
	private static void scheduleAlarm(Context context, long triggerAt, PendingIntent pendingIntent, boolean exact) {
		// Exact alarms use RTC_WAKEUP so they wake the device, while inexact ones use RTC and are
		// delivered only when the device is next awake.
		int type = exact ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (!exact) {
			alarmManager.set(type, triggerAt, pendingIntent);
		}
		else {
			if (Build.VERSION.SDK_INT >= 31) {
				// From API 31, exact alarms need the permission the user grants. Without it the
				// error is logged and the method returns without scheduling anything, not even an
				// inexact alarm.
				if (!alarmManager.canScheduleExactAlarms()) {
					AppUtil.logError("ERROR: No permission to schedule exact alarms.");
					return;
				}
			}

			// When the user chooses reminders as alarms, setAlarmClock is used: the system shows
			// the alarm as an upcoming alarm clock, and showOperation opens MainPagerActivity when
			// that entry is tapped.
			if (Build.VERSION.SDK_INT >= 21 && ReminderPrefs.isScheduleRemindersAsAlarms(context)) {
				Intent intent = new Intent(context, MainPagerActivity.class);
				PendingIntent showOperation = PendingIntent.getActivity(
						context,
						0,
						intent,
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE : 0)
				);
				AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(triggerAt, showOperation);
				alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
			}
			else if (Build.VERSION.SDK_INT >= 23) {
				// From API 23, setExactAndAllowWhileIdle still fires while the device is idle in
				// Doze.
				alarmManager.setExactAndAllowWhileIdle(type, triggerAt, pendingIntent);
			}
			else {
				alarmManager.setExact(type, triggerAt, pendingIntent);
			}
		}
	}

	public static void scheduleBuyReminder(Context context) {
		//Siguiente dia de compra
		int buyReminderDay = ReminderPrefs.getBuyReminderDay(context);
		// A negative buy reminder day turns the buy alarm off, and this method then neither
		// schedules nor cancels it.
		if (buyReminderDay >= 0) {
			Calendar buyReminderCal = PillDates.getCycleStartDate(context);
			TimePreference.TimeOfDay buyReminderTime = ReminderPrefs.getBuyReminderTime(context);
			buyReminderCal.set(Calendar.HOUR_OF_DAY, buyReminderTime.getHour());
			buyReminderCal.set(Calendar.MINUTE, buyReminderTime.getMinute());
	    	// Steps back buyReminderDay days from the next cycle start. Example: if the cycle
	    	// starts in 5 days and the setting is day 2 at 18:30, the alarm is 3 days from today
	    	// at 18:30; if that is not after now, the loop adds a full cycle length.
	    	DateTimeUtil.addDaysAtHour(buyReminderCal, -buyReminderDay, buyReminderCal.get(Calendar.HOUR_OF_DAY));
	    	Calendar now = Calendar.getInstance();
	    	while (!buyReminderCal.after(now)) {
	    		DateTimeUtil.addDaysAtHour(buyReminderCal, PillDates.getCycleLength(context), buyReminderCal.get(Calendar.HOUR_OF_DAY));
	    	}
	    	
	    	//Configurar alarma de compra
	    	scheduleBuyAlarm(context, buyReminderCal);
		}    	
	}
		
	public static void scheduleBuyAlarm(Context context, Calendar buyReminderCal){
		if (buyReminderCal == null) {
			throw new IllegalArgumentException("cal cannot be null");
		}
		// Always sent as an exact alarm, so it is subject to the API 31 permission check in
		// scheduleAlarm.
		scheduleAlarm(context, buyReminderCal.getTimeInMillis(), getBuyIntent(context), true);
	}
	
	public static void scheduleNextEatAlarm(Context context) {
        //Siguiente dia de toma
        TimePreference.TimeOfDay reminderTime = ReminderPrefs.getReminderTime(context);
        Calendar eatCal = DateTimeUtil.todayAt(reminderTime.getHour(), reminderTime.getMinute());
        // A reminder time equal to now counts as passed, so the alarm moves to the same time
        // tomorrow rather than firing at once.
        if (!eatCal.after(Calendar.getInstance())) {
            DateTimeUtil.addDaysAtHour(eatCal, 1, reminderTime.getHour());
        }

		scheduleEatAlarmAt(context, eatCal);
	}

	public static void scheduleEatAlarmAt(Context context, Calendar eatAlarmCal){
		if (eatAlarmCal == null) {
			throw new IllegalArgumentException("cal cannot be null");
		}
		scheduleAlarm(context, eatAlarmCal.getTimeInMillis(), getEatIntent(context), true);
		AppUtil.doNothing("Alarma de toma establecida para " + DateTimeUtil.formatDateTime(eatAlarmCal.getTime(), context));
	}

	public static void scheduleEatReminder(Context context){
		int minutesTillReminder = ReminderPrefs.getEatRepeatInterval(context);
		Calendar reminderCal = Calendar.getInstance();
		// Counts the repeat interval in minutes from now, not from the reminder time. Setting it
		// again replaces the earlier reminder, because AlarmManager cancels any alarm already set
		// with the same PendingIntent.
		reminderCal.add(Calendar.MINUTE, minutesTillReminder);

		scheduleAlarm(context, reminderCal.getTimeInMillis(), getEatReminderIntent(context), true);
		AppUtil.doNothing("Alarma de recordatorio de toma establecida para " + DateTimeUtil.formatDateTime(reminderCal.getTime(), context));
	}

	public static void scheduleWidgetRefresh(Context context) {
		//Refresh at midnight
		Calendar calendar = DateTimeUtil.todayAt(0, 0);
    	// todayAt(0, 0) is today's midnight, which has already passed, so one day is added to
    	// reach the next midnight; this refresh is inexact and does not wake the device.
    	DateTimeUtil.addDaysAtHour(calendar, 1, 0);
		
    	//Configurar refrescado de widgets
		scheduleAlarm(context, calendar.getTimeInMillis(), getWidgetRefreshIntent(context), false);
		AppUtil.doNothing("Alarma de refresco de widget establecida para " + DateTimeUtil.formatDateTime(calendar.getTime(), context));
	}

	private static PendingIntent getBuyIntent(Context context){
		Intent intent = new Intent(context, BuyAlarmReceiver.class);
		// FLAG_CANCEL_CURRENT makes each call replace any existing PendingIntent with a fresh one,
		// and FLAG_MUTABLE is added from API 23. The four builders differ only in receiver class,
		// which keeps their alarms apart even though they share request code 0.
		int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_MUTABLE : 0);
		return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlag);
	}

	private static PendingIntent getEatIntent(Context context){
		Intent intent = new Intent(context, EatAlarmReceiver.class);
		int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_MUTABLE : 0);
		return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlag);
	}

	private static PendingIntent getEatReminderIntent(Context context){
		Intent intent = new Intent(context, EatReminderAlarmReceiver.class);
		int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_MUTABLE : 0);
		return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlag);
	}

	private static PendingIntent getWidgetRefreshIntent(Context context){
		Intent intent = new Intent(context, UpdateAppWidgetsAlarmReceiver.class);
		int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_MUTABLE : 0);
		return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlag);
	}

}
