/*
 * Runs the main screen: a toolbar with a navigation drawer, a seven-page pager of CycleFragment
 * pages, an inactive layout shown in its place, and an optional ad banner. onCreate sets the theme
 * before the window is built, wires the drawer and pager, and registers a blocking consent
 * listener that either finishes the activity or sets analytics collection and refreshes the
 * banner. Each onStart re-checks the theme and swaps the pager and inactive layout. For an active
 * app it then jumps to today's page and picks one follow-up: first-run troubleshooting, a
 * notifications snackbar, reminder dialogs or an alarm reschedule.
 */
package com.tallevel.pillreminder.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tallevel.pillreminder.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import ads.AdManager;
import app.ads.AdsManager;
import app.alarms.AlarmScheduler;
import app.alarms.EatAlarmState;
import app.alarms.ReminderDialogs;
import app.alarms.ThemeUtils;
import consent.ConsentManager;
import consent.ConsentStatus;
import app.dialogs.AboutDialogFragment;
import ui.fragments.CycleFragment;
import app.reminders.LaunchReminder;
import app.prefs.ReminderPrefs;
import scheduler.ScheduleGuard;
import app.util.AppUtil;
import app.util.DialogUtil;
import widgets.LoadingDialog;

public class MainPagerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared by every instance in the process. It is null until an onStart reaches its end, and
     * then holds the active state that onStart saw. onStart opens first-run troubleshooting only
     * when this is false and the app is now active. For example, an onStart while inactive stores
     * false, and the next onStart after activation sees false with active true.
     */
    protected static Boolean wasActive = null;

    protected androidx.viewpager.widget.ViewPager pager;
    protected LinearLayout inactiveAppLayout;
    protected CoordinatorLayout coordinatorLayout;
    protected LinearLayout rootLayout;
    protected PagerAdapter pagerAdapter;
    protected boolean needsRefresh = true;
    protected FrameLayout adWrapper;
    /**
     * Set in onCreateOptionsMenu. While it is null, updatePopupMenuItem does nothing, as in an
     * onResume that runs before the menu is created.
     */
    protected MenuItem popupMenuItem = null;
    /**
     * The dialog chosen by updatePopupMenuItem; the popup menu item shows it when tapped.
     */
    protected LaunchReminder popupMessage = null;
    protected AdManager adManager = null;
    protected Snackbar snackbar;

    protected View adBannerBorder;
    /**
     * Theme resource applied in onCreate; onStart recreates the activity when ThemeUtils reports a
     * different one.
     */
    protected int theme;

    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected ActionBarDrawerToggle drawerToggle;
    protected LoadingDialog loadingDialog;

    /**
     * Sets banner and border visibility from AdsManager, and loads an ad only while the wrapper
     * has no child. The repeated calls from onStart and the consent listener therefore add at most
     * one ad view. The wrapper's height is set from the ad manager's height, converted from dp to
     * pixels, before the view is added.
     */
    protected void refreshAdBanner() {
        final boolean showAds = AdsManager.shouldShowAds(this);

        adWrapper.setVisibility(showAds ? View.VISIBLE : View.GONE);
        adBannerBorder.setVisibility(showAds ? View.VISIBLE : View.GONE);

        if (showAds) {
            if (adWrapper.getChildCount() == 0) {
                adManager.load(this, getString(R.string.ad_unit_banner_main));

                ViewGroup.LayoutParams layoutParams = adWrapper.getLayoutParams();
                layoutParams.height = (int) DialogUtil.dpToPx(adManager.getHeight(this), this);
                adWrapper.setLayoutParams(layoutParams);

                adWrapper.addView(adManager.getView());

                adManager.start(this);
            }
        }
    }

    /**
     * Notes and calendar entries appear only while ReminderPrefs reports the app active, and the
     * rate entry follows whether the rateApp dialog is available. Called on each onStart, so
     * changes made on other screens show on return.
     */
    public void updateNavigationMenu() {
        Menu navigationMenu = navigationView.getMenu();
        navigationMenu.findItem(R.id.nav_notes).setVisible(ReminderPrefs.isActive(this));
        navigationMenu.findItem(R.id.nav_calendar).setVisible(ReminderPrefs.isActive(this));
        navigationMenu.findItem(R.id.nav_rate).setVisible(ReminderDialogs.getReminderDialogs(this).getDialog("rateApp").isAvailable(this));
    }

    /**
     * Asks ReminderDialogs for the first dialog among the buyWidget and buyIconPack keys. A found
     * dialog's title becomes the item's title; with none, the item is hidden and its title
     * emptied.
     */
    protected void updatePopupMenuItem() {
        if (popupMenuItem != null) {
            popupMessage = ReminderDialogs.getReminderDialogs(this).getFirstDialog(this, new String[]{"buyWidget", "buyIconPack"});
            popupMenuItem.setVisible(popupMessage != null);
            popupMenuItem.setTitle(popupMessage != null ? popupMessage.getTitle() : "");
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Each entry opens an activity, a dialog or a share. Ids not listed fall through to
        // closing the drawer, and true is returned in every case.
        switch (menuItem.getItemId()) {
            case R.id.nav_troubleshooting:
                Intent intent = new Intent(this, TroubleshootingActivity.class);
                intent.putExtra("extra.findTroubleShootingInstructions", true);
                startActivity(intent);
                break;
            case R.id.nav_configuration:
                startActivity(new Intent(this, SettingsPreferenceActivity.class));
                break;
            case R.id.nav_calendar:
                startActivity(new Intent(this, CalendarActivity.class));
                break;
            case R.id.nav_notes:
                startActivity(new Intent(this, NoteListActivity.class));
                break;
            case R.id.nav_store:
                startActivity(new Intent(this, StoreActivity.class));
                break;
            case R.id.nav_about:
                new AboutDialogFragment().show(getSupportFragmentManager(), "about");
                break;
            case R.id.nav_facebook:
                // Tries the app-specific URI first. Any exception from startActivity, such as no
                // app handling that scheme, falls back to the web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000")));
                } catch (Exception ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage")));
                }

                break;
            case R.id.nav_recommend:
                ReminderDialogs.getReminderDialogs(this).getDialog("recommendApp").share(this);

                break;
            case R.id.nav_rate:
                ReminderDialogs.getReminderDialogs(this).getDialog("rateApp").show(this);

                break;
            case R.id.contact_support:
                startActivity(AppUtil.createFeedbackEmailIntent(this, "info@app.example", getString(R.string.app_name), null, false, false, false));

                break;
            case R.id.nav_error_reporting:
                // Three notice paragraphs separated by blank lines. Only the positive button
                // builds the error-report email, whose subject joins the report title and app name
                // with a dash.
                DialogUtil.buildChoiceDialog(this, null, getString(R.string.error_report_notice1) + "\n\n"
                        + getString(R.string.error_report_notice2) + "\n\n"
                        + String.format(getString(R.string.error_report_notice3), getString(R.string.contact_with_support)), getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String subject = getString(R.string.errorReportTitle) + " - " + getString(R.string.app_name);
                        startActivity(AppUtil.createFeedbackEmailIntent(MainPagerActivity.this, "error_reporting@app.example", subject, null, true, true, false));
                    }
                }).show();

                break;
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtil.doNothing("Configuration changed");
        // Passes the change on so the drawer toggle's indicator matches the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
        needsRefresh = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtil.doNothing("MainPagerActivity -> onCreate");

        // The window feature and theme must be set before super.onCreate and setContentView or
        // they do not apply. The theme id is kept for onStart's comparison.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        theme = ThemeUtils.getCurrentTheme(this);
        setTheme(theme);

        // setStatusBarColor exists only from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_pager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Created here and set to null in onDestroy, which is why the pause and resume callbacks
        // check it for null.
        adManager = new AdManager();

        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);

        // Calling syncState after the listener is added makes the toolbar indicator match the
        // drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        // Runs in onCreate, so it comes before onStart's first ReminderPrefs.isActive check.
        ReminderPrefs.upgradePreferences(this);
        // Created once; the consent listener shows it when consent handling starts and dismisses
        // it when it finishes.
        loadingDialog = LoadingDialog.create(this, R.mipmap.ic_launcher, null, getString(R.string.loading), true);

        rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
        inactiveAppLayout = (LinearLayout) findViewById(R.id.inactiveAppLayout);
        adWrapper = (FrameLayout) findViewById(R.id.adWrapper);
        adBannerBorder = findViewById(R.id.adBannerBorder);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        pager = (ViewPager) findViewById(R.id.pager);

        // FragmentPagerAdapter keeps created pages in the fragment manager and calls getItem only
        // for positions it does not hold yet.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // isBlocking returns true, and the loading dialog covers the wait. An UNKNOWN status
        // closes the activity. Any other status enables analytics only for USER_SAID_YES and then
        // refreshes the banner.
        ConsentManager.getInstance().listen(this, new ConsentManager.ConsentListener(){

            @Override
            public boolean isBlocking() {
                return true;
            }

            @Override
            public void onStarted() {
                loadingDialog.show();
            }

            @Override
            public void onStatus(ConsentStatus consentStatus) {
                if (consentStatus == ConsentStatus.UNKNOWN){
                    finish();
                } else {
                    FirebaseAnalytics.getInstance(MainPagerActivity.this).setAnalyticsCollectionEnabled(consentStatus == ConsentStatus.USER_SAID_YES);

                    refreshAdBanner();
                }
            }

            @Override
            public void onFinished() {
                // Also dismissed when onStatus has called finish(), so that no window outlives the
                // activity; only a destroyed activity's dialog is left alone.
                if (!isDestroyed()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Kept so updatePopupMenuItem can change the item later. invalidateOptionsMenu in onResume
        // rebuilds the menu and runs this method again.
        popupMenuItem = menu.findItem(R.id.show_popup_message_menu_item);
        updatePopupMenuItem();

        return true;
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }

        adManager = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer and consumes the key; otherwise default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.show_popup_message_menu_item:
                // A null message means there is nothing to offer, so the item is hidden instead.
                if (popupMessage != null) {
                    popupMessage.show(this);
                } else {
                    item.setVisible(false);
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        AppUtil.doNothing("MainPagerActivity -> onResume");

        super.onResume();

        if (adManager != null) {
            adManager.resume();
        }

        // Refreshes the popup item, then invalidates the menu so it is rebuilt with the current
        // state.
        updatePopupMenuItem();
        invalidateOptionsMenu();

        // Once ads should no longer show, the loaded ad view is removed and the wrapper hidden.
        // The emptied wrapper lets a later refreshAdBanner load a new ad if ads are shown again.
        if (adWrapper.getVisibility() == View.VISIBLE && adWrapper.getChildCount() > 0) {
            if (!AdsManager.shouldShowAds(this)) {
                adWrapper.removeAllViews();
                adWrapper.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        AppUtil.doNothing("MainPagerActivity -> onStart");

        super.onStart();

        // After a theme change, the activity is recreated and the rest of onStart is skipped,
        // including the wasActive update.
        if (theme != ThemeUtils.getCurrentTheme(this)) {
            AppUtil.recreateDelayed(this);
            return;
        }

        final boolean active = ReminderPrefs.isActive(this);

        // Exactly one of the pager and the inactive layout is visible.
        pager.setVisibility(active ? View.VISIBLE : View.GONE);
        inactiveAppLayout.setVisibility((pager.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        updateNavigationMenu();
        refreshAdBanner();

        // Drops a snackbar left from an earlier onStart so that at most one is shown.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        if (active) {
            // From Android 12, exact alarms need a permission. Without it, the permission screen
            // replaces this one, and wasActive is left unchanged because of the early return.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
                startActivity(new Intent(this, ExactAlarmPermissionActivity.class));
                finish();
                return;
            }

            // Posted to run after onStart returns. The page index is today's page, set without a
            // scroll animation.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(CycleFragment.getTodayPage(MainPagerActivity.this), false);
                }
            });

            // Three follow-ups, in order. First activation in this process (wasActive false) opens
            // first-run troubleshooting. Otherwise, when shouldScheduleEatAlarm holds, blocked
            // notifications get a snackbar with an enable action, and allowed ones get the
            // reminder dialogs check. In the remaining case all alarms are rescheduled, the
            // schedule guard runs and troubleshooting opens.
            if (wasActive != null && !wasActive) {
                Intent intent = new Intent(this, TroubleshootingActivity.class);
                intent.putExtra("extra.firstRun", true);
                startActivity(intent);
            } else if (EatAlarmState.shouldScheduleEatAlarm(this)) {
                if (!AppUtil.areNotificationsEnabled(this)) {
                    snackbar = Snackbar.make(coordinatorLayout, getString(R.string.troubleshooting_notifications_disabled_text), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.enable), this::onNotificationsEnableClick);
                    snackbar.show();
                } else {
                    ReminderDialogs.getReminderDialogs(this).checkAndShow(this);
                }
            } else {
                AlarmScheduler.rescheduleAllAlarms(this);
                ScheduleGuard.ensureScheduled(this);

                startActivity(new Intent(this, TroubleshootingActivity.class));
            }
        }

        // Stored after the branches above, so the first-run check always compares against the
        // previous completed onStart.
        wasActive = active;
    }

    @Override
    protected void onStop() {
        AppUtil.doNothing("MainPagerActivity -> onStop");

        super.onStop();
    }

    /**
    * @param view - View clicked.
    */
    public void settingsButton_click(View view) {
        // Opens the same settings screen as the drawer's configuration entry.
        startActivity(new Intent(this, SettingsPreferenceActivity.class));
    }

    private void onNotificationsEnableClick(View view) {
        // Action of the notifications snackbar built in onStart.
        AppUtil.openNotificationSettings(this);
    }

    /**
     * Seven fixed pages, each a CycleFragment built from its position; onStart selects today's
     * page by index.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return CycleFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 7;
        }
    }

}
