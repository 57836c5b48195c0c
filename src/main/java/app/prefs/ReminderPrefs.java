/*
 * Typed access to the reminder settings, built on PrefUtil. It turns stored strings into times,
 * dates, pill packs and numbers, with fallbacks for missing or unparsable values. Per-calendar
 * state (shown month, year and last manual update) lives under keys suffixed with the calendar id.
 * upgradePreferences compares the stored version with the installed version code and runs its
 * migration steps in a fixed order. It records the new version only at the end.
 */
package app.prefs;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.tallevel.pillreminder.preferences.ui.DatePreference;
import com.tallevel.pillreminder.preferences.ui.IconPreference;
import com.tallevel.pillreminder.preferences.ui.TimePreference;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.alarms.AlarmScheduler;
import app.alarms.DateFormatter;
import app.alarms.PillDates;
import app.alarms.PillPack;
import app.util.AppUtil;
import app.util.DateTimeUtil;

public class ReminderPrefs {

    /**
     * Mixes literal keys with regular-expression entries; the three calendar entries end in \d+ so
     * they cover per-calendar keys such as calCurrentMonth3, written by the setters below.
     */
    public static final String[] preservedKeys = new String[]{"active", "lastEatAlarmExec", "lastTimezone", "notificationSound", "color_icons", "calCurrentMonth\\d+", "calCurrentYear\\d+", "calLastManualUpdate\\d+"};

    /**
     * An absent key reads as the empty string; when parseTime rejects the text with ParseException
     * the result is 9:00, matching the "09:00" seeded by DefaultPrefs.
     */
    public static TimePreference.TimeOfDay getBuyReminderTime(Context context) {
        TimePreference.TimeOfDay result;
        try {
            result = TimePreference.parseTime(PrefUtil.getString(context, "buyReminderHour", ""));
        } catch (ParseException e) {
            result = new TimePreference.TimeOfDay(9, 0);
        }

        return result;
    }

    /**
     * Calendar months are 0 to 11, so -1 can only mean nothing is stored. In that case the current
     * month is used; with no key for calendar 2 in March, the result is 2.
     */
    public static int getCalendarMonth(Context context, int calendarId) {
        int result = PrefUtil.getIntOrDefault(context, "calCurrentMonth" + calendarId, -1);

        if (result == -1) {
            Calendar calendar = DateTimeUtil.todayAt(0, 0);
            result = calendar.get(Calendar.MONTH);
        }

        return result;
    }

    /**
     * -1 marks an absent year, which then falls back to the current year.
     */
    public static int getCalendarYear(Context context, int calendarId) {
        int result = PrefUtil.getIntOrDefault(context, "calCurrentYear" + calendarId, -1);

        if (result == -1) {
            Calendar calendar = DateTimeUtil.todayAt(0, 0);
            result = calendar.get(Calendar.YEAR);
        }

        return result;
    }

    /**
     * Falls back to 9:00 when the stored text is missing or does not parse.
     */
    public static TimePreference.TimeOfDay getReminderTime(Context context) {
        TimePreference.TimeOfDay result;
        try {
            result = TimePreference.parseTime(PrefUtil.getString(context, "hour", ""));
        } catch (ParseException e) {
            result = new TimePreference.TimeOfDay(9, 0);
        }

        return result;
    }

    /**
     * When color_icons is off, an even icon number above 1 is stepped down to the odd number
     * before it, and the change is written back so it sticks. For example, a stored 4 becomes 3
     * and 3 is saved; a stored 3 or 1 is returned as is.
     */
    public static int getNotificationIcon(Context context) {
        int iconNumber = PrefUtil.getIntOrDefault(context, "notificationIcon", 1);

        if (iconNumber % 2 == 0 && iconNumber > 1 && !PrefUtil.getBoolean(context, "color_icons", false)) {
            iconNumber--;

            PrefUtil.putInt(context, "notificationIcon", iconNumber);
        }

        return iconNumber;
    }

    public static int getNotificationIconRes(Context context) {
        return IconPreference.getStatusIconResource(context, getNotificationIcon(context), true);
    }

    /**
     * An empty or absent path yields null; upgradePreferences uses that null to decide whether to
     * store a default sound.
     */
    public static Uri getNotificationSound(Context context) {
        String path = PrefUtil.getString(context, "notificationSound", "");

        return path != null && path.length() > 0 ? Uri.parse(path) : null;
    }

    /**
     * "customized" is rebuilt from the two custom keys into the same "active + break" form before
     * splitting.
     */
    public static PillPack getPillType(Context context) {
        String pillType = PrefUtil.getString(context, "pillType", "21 + 7");
        boolean placebo = PrefUtil.getBoolean(context, "placebo", true);

        if ("customized".equals(pillType)) {
            pillType = PrefUtil.getString(context, "custom_active_pills", "21") + " + " + PrefUtil.getString(context, "custom_break_days", "7");
        }

        // The separator must be exactly space, plus, space. Text without it gives one part, so
        // parts[1] throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        String[] parts = pillType.split(" \\+ ");
        int numActivePills = Integer.parseInt(parts[0]);
        int breakDays = Integer.parseInt(parts[1]);

        // The first argument is the whole pack length: "24 + 4" gives PillPack(28, 4, placebo).
        return new PillPack(numActivePills + breakDays, breakDays, placebo);
    }

    /**
     * A missing or unparsable start date falls back to today at 00:00.
     */
    public static Date getStartDate(Context context) {
        Date result;
        try {
            result = DatePreference.parseDate(PrefUtil.getString(context, "startDate", ""));
        } catch (ParseException e) {
            result = DateTimeUtil.todayAt(0, 0).getTime();
        }

        return result;
    }

    /**
     * 0 means no manual update was recorded for this calendar.
     */
    public static long getCalendarLastUpdate(Context context, int calendarId) {
        return PrefUtil.getLong(context, "calLastManualUpdate" + calendarId, 0);
    }

    public static boolean isPlayNotificationSoundAlways(Context context) {
        return PrefUtil.getBoolean(context, "playNotificationSoundAlways", false);
    }

    public static boolean isShowPillPackAfterSelect(Context context) {
        return PrefUtil.getBoolean(context, "showPillPackAfterSelectYes", true);
    }

    public static boolean isScheduleRemindersAsAlarms(Context context) {
        return PrefUtil.getBoolean(context, "schedule_reminders_as_alarms", false);
    }

    public static boolean isVibrationEnabled(Context context) {
        return PrefUtil.getBoolean(context, "vibration", true);
    }

    public static String getPillPackColor(Context context) {
        return PrefUtil.getString(context, "pillPackColor", "1");
    }

    /**
     * Stored as text and parsed here; non-numeric text throws NumberFormatException.
     */
    public static int getEatRepeatInterval(Context context) {
        return Integer.parseInt(PrefUtil.getString(context, "eatRepeatInterval", "60"));
    }

    public static int getBuyReminderDay(Context context) {
        return Integer.parseInt(PrefUtil.getString(context, "buyReminderDay", "1"));
    }

    public static void setCalendarMonth(Context context, int calendarId, int value) {
        PrefUtil.putInt(context, "calCurrentMonth" + calendarId, value);
    }

    public static void setCalendarYear(Context context, int calendarId, int value) {
        PrefUtil.putInt(context, "calCurrentYear" + calendarId, value);
    }

    public static void setCalendarLastUpdate(Context context, int calendarId, long millisUTC) {
        PrefUtil.putLong(context, "calLastManualUpdate" + calendarId, millisUTC);
    }

    public static boolean setShowPillPackAfterSelect(Context context, boolean value) {
        return PrefUtil.putBoolean(context, "showPillPackAfterSelectYes", value);
    }

    /**
     * After these removals, the getters fall back to the current month, the current year and 0.
     */
    public static void clearCalendar(Context context, int calendarId) {
        PrefUtil.remove(context, "calCurrentMonth" + calendarId);
        PrefUtil.remove(context, "calCurrentYear" + calendarId);
        PrefUtil.remove(context, "calLastManualUpdate" + calendarId);
    }

    // Migrates stored preferences from the previously run app version to the current one.
    public static void upgradePreferences(Context context) {
        // -1 means no version was ever recorded, so every threshold below counts as passed.
        int prevVersion = PrefUtil.getIntOrDefault(context,
                "curentVersion", -1);
        int curVersion = AppUtil.getVersionCode(context);

        // The start date is set to today only when firstExec is absent or true.
        if (prevVersion <= 0) {
            boolean firstExec = PrefUtil.getBoolean(context, "firstExec", true);

            if (firstExec) {
                AppUtil.doNothing("Estableciendo valores por defecto...");

                PrefUtil.putString(context, "startDate", DatePreference.getTodayString());
            }
        }

        // Runs on every version change, first run included. Because setDefaults fills only absent
        // keys, the later steps that overwrite values must come after it.
        if (prevVersion < curVersion) {
            AppUtil.doNothing("Estableciendo valores por defecto de los XML de preferencias...");
            DefaultPrefs.setDefaults(context);
        }


        // Overrides the calFirstWeekDay just seeded. A locale week starting on Monday or Sunday is
        // kept; any other start day stores Sunday, which is "1".
        if (prevVersion < 120 && PrefUtil.getBoolean(context, "firstExecV120", true)) {
            AppUtil.doNothing("Estableciendo valores de v120...");

            int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
            if (firstDayOfWeek == Calendar.MONDAY || firstDayOfWeek == Calendar.SUNDAY) {
                PrefUtil.putString(context, "calFirstWeekDay", String.valueOf(firstDayOfWeek));
            } else {
                PrefUtil.putString(context, "calFirstWeekDay", String.valueOf(Calendar.SUNDAY));
            }
        }

        if (prevVersion < 150 && PrefUtil.getBoolean(context, "firstExecV150", true)) {
            AppUtil.doNothing("Estableciendo valores de v150...");

            PrefUtil.putString(context, "notificationTitle", DateFormatter.getDefaultNotificationTitle(context));
            PrefUtil.putString(context, "notificationText", DateFormatter.getDefaultNotificationText(context));
        }

        // The launch counter is turned into one-shot flags: 25 launches sets rateAppShown and
        // buyWidgetShown but not rateWidgetShown. The counter is then removed, so this block runs
        // once.
        int prevAppLaunches = PrefUtil.getIntOrDefault(context, "appLaunches", 0);
        if (prevAppLaunches > 0) {
            AppUtil.doNothing("Actualizando appLaunches...");

            if (prevAppLaunches >= 10) {
                PrefUtil.putBoolean(context, "rateAppShown", true);
            }
            if (prevAppLaunches >= 20) {
                PrefUtil.putBoolean(context, "buyWidgetShown", true);
            }
            if (prevAppLaunches >= 30) {
                PrefUtil.putBoolean(context, "rateWidgetShown", true);
            }

            PrefUtil.remove(context, "appLaunches");
        }

        // The fallback text serves only as an absence marker, so the current default time zone id
        // is recorded a single time.
        String lastTimeZone = PrefUtil.getString(context, "lastTimezone", "nanai");

        if ("nanai".equals(lastTimeZone)) {
            AppUtil.doNothing("Estableciendo TimeZone...");

            PrefUtil.putString(context, "lastTimezone", TimeZone.getDefault().getID());
        }

        // Converts the old numPills format. The three labelled packs keep placebo enabled, while
        // any other value is parsed as the count of active pills in a 28-day pack without placebo.
        // For example, "21" gives PillPack(28, 7, false).
        String oldNumPills = PrefUtil.getString(context, "numPills", "");
        if (!"".equals(oldNumPills)) {
            AppUtil.doNothing("Actualizando valor de numPills...");

            PillPack pillPack;
            if ("28 (21 + 7)".equals(oldNumPills)) {
                pillPack = new PillPack(28, 7, true);
            } else if ("28 (24 + 4)".equals(oldNumPills)) {
                pillPack = new PillPack(28, 4, true);
            } else if ("91 (84 + 7)".equals(oldNumPills)) {
                pillPack = new PillPack(91, 7, true);
            } else {
                pillPack = new PillPack(28, 28 - Integer.parseInt(oldNumPills), false);
            }

            // pillType is rebuilt in the "active + break" form getPillType expects, and numPills
            // is removed so the conversion runs once.
            PrefUtil.putString(context, "pillType", pillPack.getActivePills() + " + " + pillPack.getPlaceboPills());
            PrefUtil.putBoolean(context, "placebo", pillPack.isPlaceboEnabled());
            PrefUtil.remove(context, "numPills");
        }

        // Only for an active reminder. When the first intake falls on a different day of the month
        // than the raw cycle start, the buy reminder day becomes 1, otherwise 0. The reminder hour
        // is copied from the first intake time.
        if (isActive(context) && prevVersion < 206) {
            AppUtil.doNothing("Estableciendo valores de v206...");
            Calendar rawStartDate = PillDates.getCycleStartDate(context);
            Calendar startDate = AlarmScheduler.computeFirstEatCalendar(context);

            int buyReminderDay = rawStartDate.get(Calendar.DAY_OF_MONTH) != startDate.get(Calendar.DAY_OF_MONTH) ? 1 : 0;
            TimePreference.TimeOfDay time = new TimePreference.TimeOfDay(startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE));

            PrefUtil.putString(context, "buyReminderHour", time.toString());
            PrefUtil.putString(context, "buyReminderDay", String.valueOf(buyReminderDay));
        }

        // prevVersion > 0 leaves fresh installs out of this step and the next one.
        if (prevVersion > 0 && prevVersion < 207) {
            AppUtil.doNothing("Estableciendo valores de v207...");
            PrefUtil.remove(context, "widgetBuyReminderDontShowAgain");
            PrefUtil.remove(context, "buyIconPackDontShowAgain");
        }

        if (prevVersion > 0 && prevVersion < 222) {
            AppUtil.doNothing("Estableciendo valores de v222...");
            // Devices below API 21 get color_icons on, which stops getNotificationIcon from
            // stepping even icons down.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                PrefUtil.putBoolean(context, "color_icons", true);
            }
        }

        // Only fills in the system default notification sound when none is stored, so a user's
        // chosen sound is kept.
        if (prevVersion < 225 && ReminderPrefs.getNotificationSound(context) == null) {
            AppUtil.doNothing("Estableciendo sonido de notificación por defecto...");

            PrefUtil.putString(context, "notificationSound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        }

        // Only for the exact upgrade from 250 to 251: the buy alarm is cancelled before it is
        // scheduled again.
        if (prevVersion == 250 && curVersion == 251) {
            AlarmScheduler.cancelBuyAlarm(context);
            AlarmScheduler.scheduleBuyReminder(context);
        }

        // Written last, so if the process stops earlier the steps run again on the next launch. A
        // downgrade is recorded too.
        if (prevVersion != curVersion) {
            AppUtil.doNothing("Guardando nueva versión: " + prevVersion + " -> " + curVersion);

            PrefUtil.putInt(context, "curentVersion", curVersion);
        }
    }

    public static boolean isActive(Context context) {
        return PrefUtil.getBoolean(context, "active", false);
    }
}
