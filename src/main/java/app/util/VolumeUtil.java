package app.util;

import android.content.Context;
import android.media.AudioManager;

public class VolumeUtil {
    /**
     * Blocks the calling thread for duration milliseconds. During that time the ringer is normal
     * and the notification and ring streams are at maximum. The saved values are then restored,
     * also when r throws or the sleep is interrupted. Returns true once r has run, and every
     * exception is swallowed; an interrupt stays set on the thread.
     */
    public static boolean runWithMaxVolume(Context context, final Runnable r, final int duration){
        boolean result = false;

        try {
            // get AudioManager object
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int currRingerMode = audioManager.getRingerMode();
            int currNotificationStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int currRingStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            // Flag 0 sets the volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

            try {
                r.run();

                result = true;

                Thread.sleep(duration);
            }
            finally {
                // Restore current mode and volume
                audioManager.setRingerMode(currRingerMode);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currNotificationStreamVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, currRingStreamVolume, 0);
            }
        }
        catch (InterruptedException e){
            Thread.currentThread().interrupt();
        }
        catch (Exception e){
            AppUtil.doNothing("doWorkWhileSoundAtMaxVolume.error -> " + e.getMessage());
        }

        return result;
    }
}
