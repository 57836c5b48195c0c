/*
 * Checks the activity that offers the widgets add-on. It shows an offer dialog and sends the user
 * to the store on accept. When it resumes with the add-on installed, it redraws the widgets and
 * finishes. The first test runs WorkManager synchronously and binds one cycle widget, so the
 * redraw can be seen in that widget's view. The second test declines the offer and checks that
 * nothing was started. tearDown clears the WorkManager delegate so one test's instance never
 * reaches the next.
 */
package com.tallevel.pillreminder.activities.appWidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.appWidgets.CycleAppWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetsPurchasedCheckerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void offersTheAddOnThenRedrawsTheWidgetsAndCloses() {
        // WorkManager on executors that run the work inside the call that enqueues it.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate makes WorkManager.getInstance return this instance for the rest of the test.
        // Widget work enqueued during resume therefore runs on the calling thread.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // Widget id 7 is bound to the cycle provider, so the redraw has a widget to update.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(7, new ComponentName(context, CycleAppWidgetProvider.class));

        // updateWidgetsExtra asks for a widget redraw once the add-on is found. setup runs the
        // activity through resume, which shows the offer.
        ActivityController<AppWidgetsPurchasedCheckerActivity> controller = Robolectric.buildActivity(AppWidgetsPurchasedCheckerActivity.class,
                new Intent(context, AppWidgetsPurchasedCheckerActivity.class).putExtra(AppWidgetsPurchasedCheckerActivity.updateWidgetsExtra, true)).setup();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The store intent's data names the add-on package, and the activity stays open waiting
        // for the user to return.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("com.tallevel.pillreminderwidget"));
        assertFalse(controller.get().isFinishing());

        // Back from the store with the add-on installed.
        controller.pause();
        // Installing while paused stands for the purchase made in the store, so the following
        // resume finds the add-on.
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "com.tallevel.pillreminderwidget";
        shadowOf(context.getPackageManager()).installPackage(addOn);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // A visible widget image shows that the cycle widget received fresh views during the
        // resume.
        assertEquals(View.VISIBLE, shadowOf(AppWidgetManager.getInstance(context)).getViewFor(7).findViewById(R.id.widgetImage).getVisibility());
    }

    @Test
    public void closesWhenTheOfferIsLeft() {
        // Built without updateWidgetsExtra, so no widget redraw is asked for.
        ActivityController<AppWidgetsPurchasedCheckerActivity> controller = Robolectric.buildActivity(AppWidgetsPurchasedCheckerActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The finish is checked only after window focus comes back, once the dialog has closed.
        controller.windowFocusChanged(true);
        assertTrue(controller.get().isFinishing());
        // Declining opened neither the store nor any other screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
