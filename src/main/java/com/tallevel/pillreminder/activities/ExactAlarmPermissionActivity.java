/*
 * Explains why exact alarms are needed and sends the user to the system screen that grants them.
 * onResume checks the permission every time the activity comes to the front, including on return
 * from that screen. As soon as exact alarms may be scheduled it moves on to MainPagerActivity;
 * below Android 12 it moves on at once.
 */
package com.tallevel.pillreminder.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallevel.pillreminder.R;

import app.alarms.ThemeUtils;

/**
 * From Android 12 on, explains why exact alarms are needed and opens the system screen that allows
 * them. Once allowed, the main screen opens again.
 */
public class ExactAlarmPermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exact_alarm_permission);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.exact_alarm_title);

        TextView messageText = findViewById(R.id.exactAlarmMessageText);
        // The app name fills the message's format placeholder.
        messageText.setText(String.format(getString(R.string.exact_alarm_message), getString(R.string.app_name)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs when the user comes back from the system screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
            startActivity(new Intent(this, MainPagerActivity.class));
            // finish removes this screen, so Back from the main screen does not return to it.
            finish();
        }
    }

    /**
     * @param view - View clicked.
     */
    public void allowButton_click(View view) {
        // The package Uri names this app to the system settings screen.
        startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
    }
}
