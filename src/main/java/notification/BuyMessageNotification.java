/*
 * Posts the pill-purchase reminder, with texts from DateFormatter and a tap that opens
 * BuyMessageActivity. It shares the reminder channel with the eat reminder but uses its own id 2,
 * so the two never replace each other.
 */
package notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.tallevel.pillreminder.activities.BuyMessageActivity;

import app.alarms.DateFormatter;

public class BuyMessageNotification extends BaseReminderNotification {

    public BuyMessageNotification(Context context) {
        super(context);
    }

    @Override
    protected String getChannelId() {
        return "NOTIFICATION_PILLREMINDER";
    }

    @Override
    protected String getSubText() {
        return DateFormatter.getBuyMessageSubText(context);
    }

    @Override
    protected String getContentTitle() {
        return DateFormatter.getBuyMessageTitle(context);
    }

    @Override
    protected String getContentText() {
        return DateFormatter.getBuyMessageText(context);
    }

    @Override
    protected Class<?> getActivityClass() {
        return BuyMessageActivity.class;
    }

    @Override
    protected int getNotificationId() {
        return 2;
    }

    /**
     * Lets show() post through the max-volume path when the always-play-sound preference is set.
     */
    @Override
    protected boolean isDelayAllowed() {
        return true;
    }

    @Override
    protected void configureBuilder(NotificationCompat.Builder builder) {
        super.configureBuilder(builder);

        // High priority and the alarm category are applied on top of the base settings.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
    }
}
