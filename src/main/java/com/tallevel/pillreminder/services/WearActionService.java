/*
 * Handles the action string carried in the intent extra. For the set-pill-as-eaten action, it
 * marks the current pill day as eaten when a pill is due and not yet eaten, then refreshes all
 * widgets and cancels the eat alarm. The notification is cancelled and a local PILL_EATEN
 * broadcast is sent whether or not anything changed. Any other action is ignored.
 */
package com.tallevel.pillreminder.services;

import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.tallevel.pillreminder.AlarmScheduler;
import com.tallevel.pillreminder.PillSchedule;
import com.tallevel.pillreminder.appWidgets.PillWidgetUpdater;
import com.tallevel.pillreminder.data.PillEatenStore;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.Calendar;

public class WearActionService extends WakefulIntentService
{
    public WearActionService()
    {
        super("WearActionService");
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        String action = intent.getStringExtra("WearActionReceiver.extra.EXTRA_ACTION");
        // Calling equals on the literal means a missing extra (null) simply falls through.
        if("WearActionReceiver.action.ACTION_SET_PILL_AS_EATEN".equals(action))
        {
            Calendar calendar = PillSchedule.getCurrentPillCalendar(this);
            PillSchedule.PillStatus pillStatus = PillSchedule.getPillStatus(this, calendar);
            PillEatenStore pillEatenStore = PillEatenStore.get(this, calendar,true);

            boolean setPillAsEaten = (pillStatus != PillSchedule.PillStatus.NO_PILL && !pillEatenStore.isEaten());
            if(setPillAsEaten)
            {
                PillEatenStore.setEaten(this, calendar, true);
                PillWidgetUpdater.updateAll(this);
                AlarmScheduler.cancelEatAlarm(this);
            }

            // This runs even when the pill was already eaten, so a repeated action still clears
            // the notification.
            NotificationManagerCompat.from(this).cancel(1);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("WearActionService.broadcast.PILL_EATEN"));
        }
    }
}
