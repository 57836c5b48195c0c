/*
 * Application entry point that, on process start, sets up ads, initialises the consent manager,
 * runs the startup tasks, obtains Firebase Analytics and registers the notification channels the
 * app posts to. It also acts as WorkManager's configuration provider, supplying a default
 * configuration.
 */
package com.tallevel.pillreminder.application;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.tallevel.pillreminder.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import ads.AdsSetup;

import consent.ConsentManager;
import consent.ConsentRequirement;

import app.alarms.ThemeUtils;

import startup.StartupTasks;

public class PillReminderApplication extends MultiDexApplication implements Configuration.Provider {
    private FirebaseAnalytics analytics;

    /**
     * Notification channels exist only from API 26, so older devices skip this entirely. Calling
     * it on every launch is allowed: re-creating a channel with an existing id does not reset the
     * user's settings for it.
     */
    private void createNotificationChannels() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications must be posted with this same id string to appear in this channel. The
            // title string is the name users see in system settings.
            NotificationChannel mChannel = new NotificationChannel("NOTIFICATION_PILLREMINDER", getString(R.string.eatNotificationTitle), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            // The light colour comes from a themed context, so it follows the app theme's primary
            // colour.
            mChannel.setLightColor(ThemeUtils.resolveColor(ThemeUtils.getThemedContext(this), R.attr.colorPrimary));

            NotificationChannel tzChannel = new NotificationChannel("NOTIFICATION_TIMEZONE_CHANGED", getString(R.string.timezone_changed_title), NotificationManager.IMPORTANCE_DEFAULT);

            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Two channels are registered, one for pill reminders and one for time-zone change
            // notices, so users can silence them separately.
            notificationManager.createNotificationChannel(mChannel);
            notificationManager.createNotificationChannel(tzChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before ConsentManager.initialize; a subclass that changes the consent listener does
        // so only after this whole method returns.
        AdsSetup.initialize(this);

        // Initialize consent manager
        ConsentManager.initialize(
            this,
            ConsentRequirement.YES_ONLY,
            "http://policy.example/app-privacy",
            "pub-XXXXXXXXXXXXXXXX",
            getString(R.string.app_name)
        );

        // Run startup tasks
        StartupTasks.run();

        //Setup analytics
        analytics = FirebaseAnalytics.getInstance(this);

        //Notification channels
        createNotificationChannels();
    }

    /**
     * WorkManager initialises on demand from this configuration (the widget updates run through it).
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default settings only; WorkManager builds itself from this the first time it is
        // requested.
        return new Configuration.Builder().build();
    }
}
