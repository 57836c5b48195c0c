/*
 * Posts the daily pill reminder under id 1 on the shared reminder channel, opening
 * EatMessageActivity on tap. On top of the base notification it adds a wearable-only action that
 * broadcasts to WearActionReceiver to mark the pill as taken. It also raises the priority to high
 * and sets the alarm category.
 */
package notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.EatMessageActivity;
import com.tallevel.pillreminder.receivers.WearActionReceiver;

import app.alarms.DateFormatter;

public class EatMessageNotification extends BaseReminderNotification {

    public EatMessageNotification(Context context) {
        super(context);
    }

    @Override
    protected String getChannelId() {
        return "NOTIFICATION_PILLREMINDER";
    }

    @Override
    protected String getSubText() {
        return DateFormatter.getEatMessageSubText(context);
    }

    @Override
    protected String getContentTitle() {
        return DateFormatter.getEatMessageTitle(context);
    }

    @Override
    protected String getContentText() {
        return DateFormatter.getEatMessageText(context);
    }

    @Override
    protected Class<?> getActivityClass() {
        return EatMessageActivity.class;
    }

    @Override
    protected int getNotificationId() {
        return 1;
    }

    /**
     * Enables the max-volume posting path in show().
     */
    @Override
    protected boolean isDelayAllowed() {
        return true;
    }

    @Override
    protected void configureBuilder(NotificationCompat.Builder builder) {
        super.configureBuilder(builder);

        // The extra names the action to perform; the explicit component sends the broadcast only
        // to WearActionReceiver.
        Intent broadcastActionIntent = new Intent(context, WearActionReceiver.class);
        broadcastActionIntent.putExtra("WearActionReceiver.extra.EXTRA_ACTION",
                "WearActionReceiver.action.ACTION_SET_PILL_AS_EATEN");

        // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent across shows and
        // refreshes its extras; immutability is requested from Android 6.
        PendingIntent actionPendingIntent =
                PendingIntent.getBroadcast(context, 0, broadcastActionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationCompat.Action actionTaken =
                new NotificationCompat.Action.Builder(R.drawable.ic_wear_pill_taken,
                        context.getString(R.string.pill_already_taken), actionPendingIntent)
                        .build();

        // Because it is added through WearableExtender, the action appears on paired wearables,
        // not in the phone's notification.
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .addAction(actionTaken);

        builder.extend(wearableExtender);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
    }
}
