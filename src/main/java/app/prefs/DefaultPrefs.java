/*
 * Seeds the default shared preferences with first-run values, writing each key only when nothing
 * is stored under it yet. User choices therefore survive repeated calls. All writes go through one
 * editor and are saved together by the single commit at the end, so callers see either none or all
 * of the seeded keys.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultPrefs {

	/**
	 * The presence check reads the saved preferences, while the write goes to the pending editor;
	 * nothing is saved until the caller commits that editor.
	 */
	private static void putBooleanIfAbsent(SharedPreferences sp, SharedPreferences.Editor spe, String key, boolean value) {
		if (!sp.contains(key)) {
			spe.putBoolean(key, value);
		}
	}

	private static void putIntIfAbsent(SharedPreferences sp, SharedPreferences.Editor spe, String key, int value) {
		if (!sp.contains(key)) {
			spe.putInt(key, value);
		}
	}

	private static void putStringIfAbsent(SharedPreferences sp, SharedPreferences.Editor spe, String key, String value) {
		if (!sp.contains(key)) {
			spe.putString(key, value);
		}
	}

	/**
	 * Calling this again leaves existing values untouched; only keys that were removed or never
	 * written get their default back.
	 */
	public static void setDefaults(Context context) {
		final SharedPreferences defaultPrefs = PrefUtil.getPrefs(context);
		final SharedPreferences.Editor defaultPrefsEditor = defaultPrefs.edit();

		// The pill type is stored as "active + break" text, the exact shape
		// ReminderPrefs.getPillType splits on " + ". The custom counts are strings for the same
		// reason.
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "pillType", "21 + 7");
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "custom_active_pills", "21");
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "custom_break_days", "7");
		putBooleanIfAbsent(defaultPrefs, defaultPrefsEditor, "placebo", true);
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "hour", "21:00");
		putBooleanIfAbsent(defaultPrefs, defaultPrefsEditor, "active", false);
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "pillPackColor", "1");
		putBooleanIfAbsent(defaultPrefs, defaultPrefsEditor, "timeZoneAdjustment", false);
		putBooleanIfAbsent(defaultPrefs, defaultPrefsEditor, "schedule_reminders_as_alarms", false);
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "buyReminderDay", "1");
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "buyReminderHour", "09:00");
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "eatRepeatInterval", "60");
		putBooleanIfAbsent(defaultPrefs, defaultPrefsEditor, "playNotificationSoundAlways", false);
		putBooleanIfAbsent(defaultPrefs, defaultPrefsEditor, "vibration", true);
		putStringIfAbsent(defaultPrefs, defaultPrefsEditor, "calFirstWeekDay", "1");
		// These keys are stored as ints rather than strings, so they must be read with getInt; a
		// getString read of them throws ClassCastException.
		putIntIfAbsent(defaultPrefs, defaultPrefsEditor, "calBgColor", 0xCCFF99CC);
		putIntIfAbsent(defaultPrefs, defaultPrefsEditor, "calTextColor", 0xFF7F194C);
		putIntIfAbsent(defaultPrefs, defaultPrefsEditor, "cycleWidgetBigArcColor", 0xFFAA66CC);
		putIntIfAbsent(defaultPrefs, defaultPrefsEditor, "cycleWidgetThinArcColor", 0xFF888888);
		putIntIfAbsent(defaultPrefs, defaultPrefsEditor, "cycleWidgetTextArcColor", 0xFFFFFFFF);
		putBooleanIfAbsent(defaultPrefs, defaultPrefsEditor, "cycleWidgetShowShadow", true);

		// commit writes synchronously, and its success flag is not used here.
		defaultPrefsEditor.commit();
	}
}
