/*
 * Hosts a PreferenceFragment built from the preferences XML. The fragment listens to shared
 * preference changes only while it is resumed. For keys that are on the screen, it updates the
 * custom pack fields, reschedules all alarms and redraws the widgets, and it recreates the
 * activity when the colour changes so the new theme applies. The backup entries ask the system
 * document picker for a file; onActivityResult hands the returned Uri to BackupHelper and reports
 * the result in a toast.
 */
package com.tallevel.pillreminder.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.preferences.ui.IconPreference;

import app.alarms.AlarmScheduler;
import app.alarms.BackupHelper;
import app.alarms.ThemeUtils;
import widgets.AppWidgetAlarmScheduler;

/**
 * The settings screen. Every change reschedules the alarms and refreshes the widgets; a new color
 * recreates the screen in its theme. Backups are written to and read from a file the user picks.
 */
public class SettingsPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so the layout and toolbar are inflated in the
        // pack colour.
        setTheme(ThemeUtils.getCurrentTheme(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_preference);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.pref_screen_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager brings the fragment back itself; adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settingsContainer, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The fragment is a static nested class, so the system can recreate it through its no-argument
     * constructor.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * These codes tell the export and import results apart in onActivityResult.
         */
        private static final int REQUEST_EXPORT_BACKUP = 1001;
        private static final int REQUEST_IMPORT_BACKUP = 1002;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
            // The enabled state is set once when the screen opens; later changes arrive through
            // onSharedPreferenceChanged.
            updateCustomPillType();

            findPreference("backupExport").setOnPreferenceClickListener(preference -> {
                // The user picks where the zip is created; the suggested name can be changed in
                // the picker.
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip")
                        .putExtra(Intent.EXTRA_TITLE, "pillreminder_backup.zip"), REQUEST_EXPORT_BACKUP);
                return true;
            });
            findPreference("backupImport").setOnPreferenceClickListener(preference -> {
                // Any type is accepted; whether the chosen file holds a backup is left to
                // BackupHelper.importBackup.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), REQUEST_IMPORT_BACKUP);
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registered here and removed in onPause, so changes are handled only while the screen
            // is in front.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // The icon pack may have been installed from a locked icon meanwhile.
            ((IconPreference) findPreference("notificationIcon")).updateIfShowing();
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Keys that the app writes itself are not settings.
            if (findPreference(key) == null) return;

            // Every on-screen setting takes this whole path, whichever key changed.
            updateCustomPillType();
            AlarmScheduler.rescheduleAllAlarms(getActivity());
            AppWidgetAlarmScheduler.updateAppWidgets(getActivity());

            if ("pillPackColor".equals(key)) {
                // recreate rebuilds the activity, and its onCreate applies the new colour's theme.
                getActivity().recreate();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The sound picker's result goes through here too.
            super.onActivityResult(requestCode, resultCode, data);

            // A cancelled picker gives no Uri, and nothing further happens.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;

            if (requestCode == REQUEST_EXPORT_BACKUP) {
                int result = BackupHelper.exportBackup(getActivity(), data.getData());
                // exportBackup returns 0 on success; any other value shows the failure message.
                Toast.makeText(getActivity(), result == 0 ? R.string.pref_backup_export_done : R.string.pref_backup_failed, Toast.LENGTH_LONG).show();
            } else if (requestCode == REQUEST_IMPORT_BACKUP) {
                int result = BackupHelper.importBackup(getActivity(), data.getData());
                // An import result of 0 shows the done message, 1 shows the empty-backup message,
                // and any other value shows the failure message.
                Toast.makeText(getActivity(), result == 0 ? R.string.pref_backup_import_done : result == 1 ? R.string.pref_backup_import_empty : R.string.pref_backup_failed, Toast.LENGTH_LONG).show();

                // The restored values, and maybe another color, are shown by a new screen.
                if (result == 0) {
                    AlarmScheduler.rescheduleAllAlarms(getActivity());
                    AppWidgetAlarmScheduler.updateAppWidgets(getActivity());
                    getActivity().recreate();
                }
            }
        }

        /**
         * The custom pack sizes only apply to a customized pill type.
         */
        private void updateCustomPillType() {
            // Without a stored value the type counts as "21 + 7", which disables both fields.
            boolean customized = "customized".equals(getPreferenceScreen().getSharedPreferences().getString("pillType", "21 + 7"));
            findPreference("custom_active_pills").setEnabled(customized);
            findPreference("custom_break_days").setEnabled(customized);
        }
    }
}
