/*
 * Template for the app's reminder notifications: subclasses supply channel, texts, target activity
 * and id, and show() builds and posts the notification. show() returns early when notifications
 * are disabled on Android 13 and later, and cancels any earlier notification with the same id. It
 * then adds a content intent to the subclass's activity and applies vibration, sound and LED
 * settings itself only below Android 8. After configureBuilder adds subclass extras, it posts the
 * result. Subclasses that allow a delay may post it while the volume is raised.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.huawei.hms.ads.fat.R;

import app.alarms.ThemeUtils;
import app.prefs.ReminderPrefs;
import app.util.AppUtil;
import app.util.VolumeUtil;

public abstract class BaseReminderNotification {
    protected Context context;
    protected AudioManager audioManager;
    protected NotificationManagerCompat notificationManager;
    /**
     * Holds the builder from the latest show() call; a new one is assigned each time.
     */
    protected NotificationCompat.Builder builder;

    public BaseReminderNotification(Context context) {
        this.context = context;

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = NotificationManagerCompat.from(context);
    }
    
    public final void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationManager.areNotificationsEnabled()) {
            AppUtil.logError("Notifications are not enabled for Lady Pill Reminder");
            return;
        }

        notificationManager.cancel(getNotificationId());

        PendingIntent pendingIntent = null;

        if (getActivityClass() != null) {
            Intent intent = new Intent(context, getActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the
            // same activity intent; FLAG_IMMUTABLE exists only from Android 6.
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT |
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }

        NotificationCompat.Builder builder = this.builder = new NotificationCompat.Builder(context, getChannelId())
                .setSubText(getSubText())
                .setContentTitle(getContentTitle())
                .setContentText(getContentText())
                .setSmallIcon(ReminderPrefs.getNotificationIconRes(context))
                .setColor(ThemeUtils.resolveColor(ThemeUtils.getThemedContext(context), R.attr.colorPrimary))
                .setWhen(System.currentTimeMillis());

        if (pendingIntent != null) builder.setContentIntent(pendingIntent);

        // From Android 8 the channel controls vibration and sound, so these per-notification
        // settings apply only to older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int notificationFlags = 0;

            if (ReminderPrefs.isVibrationEnabled(context) || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                notificationFlags |= Notification.DEFAULT_VIBRATE;
            }

            if (notificationFlags != 0) builder.setDefaults(notificationFlags);

            Uri ringtoneUri = ReminderPrefs.getNotificationSound(context);
            if (ringtoneUri != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !"file".equals(ringtoneUri.getScheme()))) {
                builder.setSound(ringtoneUri);
            }
        }

        configureBuilder(builder);

        final Notification notification = builder.build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Replaces the flags the builder set; the LED blinks one second on and two seconds off
            // in the theme's primary color.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

            notification.ledARGB = ThemeUtils.resolveColor(ThemeUtils.getThemedContext(context), R.attr.colorPrimary);
            notification.ledOnMS = 1000;
            notification.ledOffMS = 2000;
        }
        else {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }

        Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                notificationManager.notify(getNotificationId(), notification);
            }
        };

        // When the subclass allows a delay and the always-play-sound preference is on, posting
        // goes through VolumeUtil with 3000; if that call returns false, the notification is
        // posted directly instead.
        if (isDelayAllowed() && ReminderPrefs.isPlayNotificationSoundAlways(context)) {
            if (!VolumeUtil.runWithMaxVolume(context, notifyRunnable, 3000)) {
                notifyRunnable.run();
            }
        }
        else {
            notifyRunnable.run();
        }
    }

    /**
     * Defaults: no delayed posting and no extra builder configuration.
     */
    protected boolean isDelayAllowed() {return false;}
    protected void configureBuilder(NotificationCompat.Builder builder) {}
    protected abstract String getChannelId();
    protected abstract String getSubText();
    protected abstract String getContentTitle();
    protected abstract String getContentText();
    protected abstract Class<?> getActivityClass();
    protected abstract int getNotificationId();
}
