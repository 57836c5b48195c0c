/*
 * Prepares process-wide services when the app starts: Joda time-zone data, a GDPR consent dialog,
 * startup hooks and Firebase Analytics, and then registers two notification channels. One channel
 * is for pill reminders and one is for time-zone-change notices.
 */
package com.tallevel.pillreminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

import consent.gdpr.dialog.ConsentManager;
import consent.gdpr.dialog.ConsentMode;
import net.danlew.android.joda.JodaTimeAndroid;

public class PillReminderApplication extends MultiDexApplication {

    private void createNotificationChannels(){
        // Notification channels only exist from API 26 (Android O), and older versions post
        // notifications without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel alarmsNC = new NotificationChannel("NOTIFICATION_PILLREMINDER",
                getString(R.string.eatNotificationTitle),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        alarmsNC.enableLights(true);
        // The light colour is the theme's colorPrimary attribute, read through a themed context.
        alarmsNC.setLightColor(ThemeUtils.getColorFromAttr(ThemeUtils.getThemedContext(this), R.attr.colorPrimary));

        NotificationChannel timezoneChangedNC = new NotificationChannel(
                "NOTIFICATION_TIMEZONE_CHANGED",
                getString(R.string.timezone_changed_title),
                NotificationManager.IMPORTANCE_DEFAULT
        );

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This runs on every launch, which is harmless: creating a channel with an existing ID
        // only updates its name and keeps settings the user has changed.
        nm.createNotificationChannel(alarmsNC);
        nm.createNotificationChannel(timezoneChangedNC);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is initialized first so Joda time-zone data is registered before later startup code
        // runs.
        JodaTimeAndroid.init(this);
        ConsentManager.initialize(
            this,
            ConsentMode.YES_ONLY,
            "http://privacy.example/app-privacy",
            "pub-XXXXXXXXXXXXXXXX",
            getString(R.string.app_name)
        );
        AppStartup.run();
        FirebaseAnalytics.getInstance(this);
        createNotificationChannels();
    }
}
