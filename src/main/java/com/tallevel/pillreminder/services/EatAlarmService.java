/*
 * Runs when the eat alarm fires. If the current pill day has a pill that is not yet marked eaten,
 * it shows the reminder notification, restarts the eat alarm and asks the rescheduler to
 * reschedule. When there is no pill, or it was already eaten, nothing happens and the eat alarm is
 * not renewed.
 */
package com.tallevel.pillreminder.services;

import android.content.Context;
import android.content.Intent;

import com.tallevel.pillreminder.AlarmRescheduler;
import com.tallevel.pillreminder.AlarmScheduler;
import com.tallevel.pillreminder.PillSchedule;
import com.tallevel.pillreminder.data.PillEatenStore;
import com.tallevel.pillreminder.notifications.ReminderNotification;
import com.tallevel.pillreminder.preferences.PillPreferences;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Calendar;

public class EatAlarmService extends WakefulIntentService
{
    public EatAlarmService()
    {
        super("Eat Alarm Service");
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        Context context = getApplicationContext();

        PillPreferences.initialize(context);

        Calendar calendar = PillSchedule.getCurrentPillCalendar(context);
        // Both checks use the same calendar, so the pill status and the eaten flag refer to one
        // pill day.
        if(PillSchedule.getPillStatus(context, calendar) != PillSchedule.PillStatus.NO_PILL
                && !PillEatenStore.isEatenToday(context, calendar))
        {
            //Schedule again the alarm
            ReminderNotification notification = new ReminderNotification(context);
            notification.show();

            AlarmScheduler.cancelEatAlarm(context);
            AlarmScheduler.scheduleEatAlarm(context);

            AlarmRescheduler.getInstance(context).reschedule(context);
        }
    }
}
