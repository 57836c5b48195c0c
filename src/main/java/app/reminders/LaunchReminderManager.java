/*
 * Keeps a launch counter in preferences and a set of reminders in the order they were added.
 * checkAndShow is called once per launch: it raises the counter, and on each multiple of launches
 * it shows the first reminder not yet shown, marking that reminder as shown first. refresh then
 * stores whether the next launch will show a reminder, so isActive can answer without repeating
 * the check.
 */
package app.reminders;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import app.prefs.PrefUtil;

/**
 * Counts app launches under counterKey and, every launches-th launch, shows the next reminder
 * (see getNextDialog).
 */
public class LaunchReminderManager {
    protected int launches;
    protected String counterKey;
    /**
     * LinkedHashMap keeps the insertion order, which decides which reminder getNextDialog picks.
     */
    protected Map<String, LaunchReminder> reminders = new LinkedHashMap<>();

    public LaunchReminderManager(int launches, String counterKey) {
        this.launches = launches;
        this.counterKey = counterKey;
    }

    public void addReminder(String id, LaunchReminder reminder) {
        reminders.put(id, reminder);
    }

    public LaunchReminder getDialog(String id) {
        return reminders.get(id);
    }

    /**
     * The first of ids whose reminder is available and not marked "do not show again", or null.
     */
    public LaunchReminder getFirstDialog(Context context, String[] ids) {
        for (String id : ids) {
            LaunchReminder reminder = getDialog(id);
            // Every id must have been added earlier; an unknown id gives null here, and the call
            // then throws.
            if (reminder.isAvailable(context) && !reminder.isDontShowAgain(context)) {
                return reminder;
            }
        }
        return null;
    }

    /**
     * The first reminder, in the order added, that is available, not marked "do not show again"
     * and not shown by the launch count yet, or null.
     */
    protected LaunchReminder getNextDialog(Context context) {
        for (LaunchReminder reminder : reminders.values()) {
            if (!reminder.isShown(context) && reminder.isAvailable(context) && !reminder.isDontShowAgain(context)) {
                return reminder;
            }
        }
        return null;
    }

    public void checkAndShow(Activity activity) {
        // The counter is stored before anything is shown, so every launch counts even if showing
        // fails.
        int count = PrefUtil.getIntOrDefault(activity, counterKey, 0) + 1;
        PrefUtil.putInt(activity, counterKey, count);

        // With launches = 5, counts 5, 10 and 15 show a reminder and the other counts show none.
        // launches must not be 0, because % by zero throws.
        LaunchReminder reminder = count % launches == 0 ? getNextDialog(activity) : null;
        if (reminder != null) {
            // The reminder is marked as shown before it is displayed, so a later multiple moves on
            // to the next reminder whatever the user does with this one.
            PrefUtil.putBoolean(activity, reminder.getShownKey(), true);
            reminder.show(activity);
        }
        refresh(activity);
    }

    /**
     * Stores whether the next launch will show a reminder; isActive reads it.
     */
    public void refresh(Context context) {
        // Checks the count the next launch will reach: after count 4 with launches 5, (4 + 1) % 5
        // == 0, so active is true if any reminder is left.
        boolean active = (PrefUtil.getIntOrDefault(context, counterKey, 0) + 1) % launches == 0 && getNextDialog(context) != null;
        PrefUtil.putBoolean(context, counterKey + "Active", active);
    }

    public boolean isActive(Context context) {
        return PrefUtil.getBoolean(context, counterKey + "Active", false);
    }
}
