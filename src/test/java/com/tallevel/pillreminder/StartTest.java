/*
 * Starts the app the way a launcher would. It resolves the ACTION_MAIN/CATEGORY_LAUNCHER intent
 * for the package, builds whatever activity the manifest names and prints a tree of the visible
 * views with their resource names and texts. The system property active, read through
 * Boolean.getBoolean, decides both the setup and the expected screen: the inactive layout by
 * default, and the pager when the property is true.
 */
package com.tallevel.pillreminder;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.prefs.PrefUtil;

/**
 * The start command (see README): starts the app under Robolectric through the real Application and
 * the manifest's launcher activity, and prints what the screen shows. -Dactive=true switches the
 * reminder on first, as the settings screen would, and allows exact alarms, as the user does on
 * the screen that asks for them. In the suite it is the test of the start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property and gives false when it is unset, so a
        // plain run takes the inactive path.
        if (Boolean.getBoolean("active")) {
            PrefUtil.putBoolean(context, "active", true);
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        // The class name comes from the resolved manifest entry, so the test follows whichever
        // activity is the launcher.
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Idling runs the work the activity posted during setup before the screen is printed.
        ShadowLooper.idleMainLooper();

        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        ViewPager pager = activity.findViewById(R.id.pager);
        // getCurrentItem is zero-based, hence the + 1; the line is printed only while the pager is
        // visible.
        if (pager.getVisibility() == View.VISIBLE) {
            System.out.println("Pill pack page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
        }

        // The Application made both notification channels; the screen shows the pager only while
        // the reminder is active, and the inactive layout otherwise.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("NOTIFICATION_PILLREMINDER"));
        assertNotNull(notificationManager.getNotificationChannel("NOTIFICATION_TIMEZONE_CHANGED"));
        boolean active = Boolean.getBoolean("active");
        assertEquals(active ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(active ? View.GONE : View.VISIBLE, activity.findViewById(R.id.inactiveAppLayout).getVisibility());
    }

    private static void print(View view, String indent) {
        // Invisible or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up, so views without an id print no name.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? nameOf(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view is printed only when it has a name or text, but its children are still visited
        // either way, one indent level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String nameOf(View view) {
        try {
            // getResourceEntryName throws for ids it cannot find in the resources; that gives an
            // empty name instead of stopping the print.
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
