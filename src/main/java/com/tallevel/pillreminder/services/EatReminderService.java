/*
 * Checks, on each reminder run, whether a pill is due for the current pill day and not yet eaten.
 * If so, it shows the reminder notification; otherwise it cancels the eat alarm. Unlike the eat
 * alarm service, it never schedules anything itself.
 */
package com.tallevel.pillreminder.services;

import android.content.Context;
import android.content.Intent;

import com.tallevel.pillreminder.AlarmScheduler;
import com.tallevel.pillreminder.PillSchedule;
import com.tallevel.pillreminder.data.PillEatenStore;
import com.tallevel.pillreminder.notifications.ReminderNotification;
import com.tallevel.pillreminder.preferences.PillPreferences;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Calendar;

public class EatReminderService extends WakefulIntentService
{
    public EatReminderService()
    {
        super("Eat Reminder Service");
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        Context context = getApplicationContext();

        PillPreferences.initialize(context);

        Calendar calendar = PillSchedule.getCurrentPillCalendar(context);
        // A NO_PILL day and an already eaten pill both lead to the else branch, which stops the
        // eat alarm so it does not keep firing.
        if(PillSchedule.getPillStatus(context, calendar) != PillSchedule.PillStatus.NO_PILL
                && !PillEatenStore.isEatenToday(context, calendar))
        {
            ReminderNotification notification = new ReminderNotification(context);
            notification.show();
        }
        else
        {
            //In case the eat alarm was running
            AlarmScheduler.cancelEatAlarm(context);
        }
    }
}
