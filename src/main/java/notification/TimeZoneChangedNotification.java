/*
 * Tells the user the time zone changed, on its own channel and under id 3, reusing the title
 * string as subtext. Tapping it opens TimeZoneChangedMessageActivity.
 */
package notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.TimeZoneChangedMessageActivity;

import java.util.Calendar;

import app.prefs.ReminderPrefs;
import app.util.DateTimeUtil;

public class TimeZoneChangedNotification extends BaseReminderNotification {

    public TimeZoneChangedNotification(Context context) {
        super(context);
    }

    @Override
    protected String getChannelId() {
        return "NOTIFICATION_TIMEZONE_CHANGED";
    }

    @Override
    protected String getSubText() {
        return context.getString(R.string.timezone_changed_title);
    }

    @Override
    protected String getContentTitle() {
        return context.getString(R.string.timezone_changed_title);
    }

    @Override
    protected String getContentText() {
        // The stored reminder time becomes a Calendar and is formatted by DateTimeUtil; that
        // string fills the message's placeholder, so a time formatted as 08:00 appears in the
        // text.
        Calendar reminderTimeCal = ReminderPrefs.getReminderTime(context).toCalendar();
        String reminderTimeFmt = DateTimeUtil.formatTime(reminderTimeCal.getTime(), context);

        return String.format(context.getString(R.string.timezone_changed_msg), reminderTimeFmt);
    }

    @Override
    protected Class<?> getActivityClass() {
        return TimeZoneChangedMessageActivity.class;
    }

    @Override
    protected int getNotificationId() {
        return 3;
    }

    @Override
    protected void configureBuilder(NotificationCompat.Builder builder) {
        super.configureBuilder(builder);

        // Default priority, and isDelayAllowed is not overridden, so show() always posts this
        // notification directly.
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }
}
