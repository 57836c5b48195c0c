/*
 * Lists two add-ons, the widgets package and the icon pack, with one button each. onCreate applies
 * the current theme and sets up the toolbar with an up arrow. onResume relabels both buttons from
 * whether each package is installed, so the labels are refreshed every time the screen comes to
 * the front. The click handlers pass the same package names to AppUtil.openInStore, whatever the
 * button label reads.
 */
package com.tallevel.pillreminder.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallevel.pillreminder.R;

import app.alarms.ThemeUtils;
import app.store.AppInstallUtils;
import app.util.AppUtil;

/**
 * The two add-ons: each offers its install page while it is missing, and its rating once it is
 * installed.
 */
public class StoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the views are
        // inflated with the manifest theme instead.
        setTheme(ThemeUtils.getCurrentTheme(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because the toolbar was installed as the
        // action bar on the line above.
        getSupportActionBar().setTitle(R.string.store_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The user may have installed an add-on from its page in the meantime.
        ((Button) findViewById(R.id.storeWidgetsButton)).setText(AppInstallUtils.isPackageInstalled(this, "com.tallevel.pillreminderwidget") ? R.string.store_rate : R.string.install);
        ((Button) findViewById(R.id.storeIconPackButton)).setText(AppInstallUtils.isPackageInstalled(this, "com.tallevel.pillremindericons") ? R.string.store_rate : R.string.install);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen instead of navigating to a declared parent, so the user returns to
        // whatever opened it.
        finish();
        return true;
    }

    /**
     * @param view - View clicked.
     */
    public void widgetsButton_click(View view) {
        // The package name here must match the one checked in onResume, or the label and the store
        // target disagree.
        AppUtil.openInStore(this, "com.tallevel.pillreminderwidget");
    }

    /**
     * @param view - View clicked.
     */
    public void iconPackButton_click(View view) {
        AppUtil.openInStore(this, "com.tallevel.pillremindericons");
    }
}
