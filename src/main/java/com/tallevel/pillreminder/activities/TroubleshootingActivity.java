/*
 * Builds a list of page layout ids in onCreate and shows one TroubleshootingFragment per id in a
 * ViewPager. The shared pages list drives the adapter's count, the Next/Done label and the end
 * test of the Next button, so all three agree on the length. Six advice pages always come first,
 * and up to two closing pages are appended from boolean intent extras; both extras may be set
 * together. The handlers for buttons inside the pages are defined on the activity.
 */
package com.tallevel.pillreminder.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tallevel.pillreminder.R;

import java.util.ArrayList;

import app.alarms.ThemeUtils;
import app.util.AppUtil;
import ui.fragments.TroubleshootingFragment;

/**
 * Pages of advice for reminders that do not arrive. The first run ends with a page saying where
 * to read them again; the drawer entry ends with a page to look for more instructions. Without an
 * extra (a missed reminder) only the advice is shown.
 */
public class TroubleshootingActivity extends AppCompatActivity {

    protected ViewPager pager;
    protected Button nextButton;
    /**
     * Layout ids in display order. It is filled once in onCreate before the adapter is attached
     * and is not changed afterwards, so getCount stays stable.
     */
    protected final ArrayList<Integer> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getCurrentTheme(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_troubleshooting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.troubleshooting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pages.add(R.layout.fragment_troubleshooting_notifications_disabled);
        pages.add(R.layout.fragment_troubleshooting_battery_optimization);
        pages.add(R.layout.fragment_troubleshooting_reminders_as_alarms);
        pages.add(R.layout.fragment_troubleshooting_force_stop);
        pages.add(R.layout.fragment_troubleshooting_task_killers);
        pages.add(R.layout.fragment_troubleshooting_external_sd);
        // The extras are read only here. With both set, the reread page comes before the more-info
        // page, giving eight pages; with neither set, there are six.
        if (getIntent().getBooleanExtra("extra.firstRun", false)) {
            pages.add(R.layout.fragment_troubleshooting_reread);
        }
        if (getIntent().getBooleanExtra("extra.findTroubleShootingInstructions", false)) {
            pages.add(R.layout.fragment_troubleshooting_more_info);
        }

        nextButton = findViewById(R.id.troubleshootingNextButton);
        pager = findViewById(R.id.troubleshootingPager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed;
        // neighbouring pages are created but held at STARTED.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // position stays within 0..pages.size()-1 because getCount bounds it, so the get
                // cannot go out of range.
                return TroubleshootingFragment.newInstance(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With six pages, positions 0 to 4 show Next and position 5 shows Done. The
                // listener is not called for the page shown first, so that page keeps whatever
                // label the button starts with.
                nextButton.setText(position < pages.size() - 1 ? R.string.screens_next : R.string.screens_done);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Moves to the next page; the last page closes the screen.
     *
     * @param view - View clicked.
     */
    public void nextButton_click(View view) {
        // Uses the same test as the label: on the last index the button finishes the screen
        // instead of advancing, so Done closes it.
        if (pager.getCurrentItem() < pages.size() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    /**
     * @param view - View clicked.
     */
    public void disableBatteryOptimizationButton_click(View view) {
        AppUtil.requestIgnoreBatteryOptimization(this);
    }

    /**
     * @param view - View clicked.
     */
    public void enableNotificationsButton_click(View view) {
        AppUtil.openNotificationSettings(this);
    }

    /**
     * Looks up on the web how to keep apps running on this maker's devices.
     *
     * @param view - View clicked.
     */
    public void moreInfoButton_click(View view) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        // Putting Build.MANUFACTURER in front of the localised query text narrows the search to
        // this device maker.
        intent.putExtra(SearchManager.QUERY, Build.MANUFACTURER + " " + getString(R.string.screens_search_query));
        startActivity(intent);
    }
}
