/*
 * Shows the buy reminder notification whenever this wakeful service runs, after the pill
 * preferences have been initialized from the application context.
 */
package com.tallevel.pillreminder.services;

import android.content.Context;
import android.content.Intent;

import com.tallevel.pillreminder.notifications.BuyReminderNotification;
import com.tallevel.pillreminder.preferences.PillPreferences;
import com.commonsware.cwac.wakeful.WakefulIntentService;

public class BuyAlarmService extends WakefulIntentService
{
    public BuyAlarmService()
    {
        // This name is passed to the WakefulIntentService superclass, which uses it to name its
        // worker thread.
        super("Buy Alarm Service");
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        Context context = getApplicationContext();

        PillPreferences.initialize(context);

        new BuyReminderNotification(context).show();
    }
}
