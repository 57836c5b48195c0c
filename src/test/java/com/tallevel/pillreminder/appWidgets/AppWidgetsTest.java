/*
 * Runs the cycle and calendar widget providers against a shadow AppWidgetManager and a synchronous
 * WorkManager, then reads back the views each widget was given. setUp makes the cycle start seven
 * days ago with the add-on installed, so today is day 8 and the widgets draw their normal faces
 * until a test changes a preference. The DrawnCanvas shadow records every text, arc and bitmap
 * drawn on any canvas into one static list, which update clears before each refresh. The calendar
 * widget is read through its TextViews instead. Helpers bind ids, send update broadcasts, look up
 * widget views and click them, returning the activity a click started.
 */
package com.tallevel.pillreminder.appWidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.MainPagerActivity;
import com.tallevel.pillreminder.activities.SettingsPreferenceActivity;
import com.tallevel.pillreminder.activities.appWidgets.AppWidgetsPurchasedCheckerActivity;
import com.tallevel.pillreminder.activities.appWidgets.CalendarAppWidgetMonthPickerActivity;
import com.tallevel.pillreminder.receivers.UpdateAppWidgetsAlarmReceiver;
import com.tallevel.pillreminder.receivers.WearActionReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.data.Note;
import widgets.AppWidgetAlarmScheduler;
import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;
import app.util.DateTimeUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widgets as the launcher and the system run them: the providers get the broadcasts, the work
 * they enqueue runs to its end, and the widget views show what the workers pushed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetsTest.DrawnCanvas.class)
public class AppWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    /** Records what the cycle worker draws on its image. */
    @Implements(Canvas.class)
    public static class DrawnCanvas extends ShadowLegacyCanvas {
        /**
         * The list is static because Robolectric creates one shadow per Canvas. Tests clear it
         * themselves before each check.
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            drawn.add(text);
        }

        @Implementation
        protected void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            // The sweep is truncated to whole degrees, so a sweep of 102.86 is recorded as arc
            // 102.
            drawn.add("arc " + (int) sweepAngle);
        }

        @Implementation
        protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Every bitmap counts as the pill. Its position and content are ignored.
            drawn.add("pill");
        }
    }

    @Before
    public void setUp() {
        // WorkManager on executors that run the work inside the call that enqueues it.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // getInstance now returns this instance, so work a provider enqueues finishes inside the
        // provider call.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        ReminderPrefs.upgradePreferences(context);
        PrefUtil.putBoolean(context, "active", true);
        // Seven days before today means today is cycle day 8, with day 1 being the start date.
        Calendar start = DateTimeUtil.todayAt(0, 0);
        start.add(Calendar.DAY_OF_MONTH, -7);
        // Formatted with Locale.US, so the stored yyyy-MM-dd date has ASCII digits whatever the
        // default locale is.
        PrefUtil.putString(context, "startDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start.getTime()));
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "com.tallevel.pillreminderwidget";
        // The add-on is installed by default. Tests that need the add-on-missing face remove it
        // themselves.
        shadowOf(context.getPackageManager()).installPackage(addOn);
        // Clears what earlier tests recorded, because the static list outlives each test.
        DrawnCanvas.drawn.clear();
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Returns the id so a test can bind a widget and keep its id in one expression.
     */
    private int bind(int id, Class<?> provider) {
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(context, provider));
        return id;
    }

    private void update(BroadcastReceiver provider, int... ids) {
        DrawnCanvas.drawn.clear();
        // onReceive is called directly rather than through sendBroadcast, so the provider gets
        // exactly these ids.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // Idling runs what the provider posted to the main thread before the test reads the views.
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T view(int id, int viewId) {
        // getViewFor inflates the RemoteViews last pushed for the id, so it reflects only the
        // latest update.
        return shadowOf(manager).getViewFor(id).findViewById(viewId);
    }

    private Intent click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
        // The click fires the view's pending intent, and idling lets the resulting start or
        // broadcast happen. The result is null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void cycleWidgetShowsTheCycleDayAndOpensTheApp() throws Exception {
        int id = bind(7, CycleAppWidgetProvider.class);
        update(new CycleAppWidgetProvider(), id);

        // Day 8 of 28 is 102 degrees of the ring; today's pill is due.
        assertEquals(Arrays.asList("arc 360", "arc 102", "8", "Day", "pill"), DrawnCanvas.drawn);
        // The unique work is still ENQUEUED after its run, so a further cycle update remains
        // pending.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("CycleAppWidgetUpdateWorker").get().get(0).getState());
        assertEquals(MainPagerActivity.class.getName(), click(view(id, R.id.widgetImage)).getComponent().getClassName());
    }

    @Test
    public void cycleWidgetFaces() {
        int id = bind(7, CycleAppWidgetProvider.class);
        Note.setTaken(context, DateTimeUtil.todayAt(0, 0), true);
        update(new CycleAppWidgetProvider(), id);
        // With today's pill taken the face stays the same, but the pill bitmap is gone.
        assertEquals(Arrays.asList("arc 360", "arc 102", "8", "Day"), DrawnCanvas.drawn);

        PrefUtil.putBoolean(context, "active", false);
        update(new CycleAppWidgetProvider(), id);
        // An inactive reminder replaces the whole face with a single text.
        assertEquals(Arrays.asList("INACTIVE"), DrawnCanvas.drawn);

        PrefUtil.putBoolean(context, "active", true);
        // The reminder is active again, so the three-line notice comes only from the missing
        // add-on.
        shadowOf(context.getPackageManager()).removePackage("com.tallevel.pillreminderwidget");
        update(new CycleAppWidgetProvider(), id);
        assertEquals(Arrays.asList("WIDGETS", "ADD-ON", "NEEDED"), DrawnCanvas.drawn);
        Intent checker = click(view(id, R.id.widgetImage));
        assertEquals(AppWidgetsPurchasedCheckerActivity.class.getName(), checker.getComponent().getClassName());
        // The tap asks the checker to redraw the widgets once the add-on appears.
        assertTrue(checker.getBooleanExtra(AppWidgetsPurchasedCheckerActivity.updateWidgetsExtra, false));
    }

    private String monthText(int id) {
        return this.<TextView>view(id, R.id.monthText).getText().toString();
    }

    private static String title(Calendar month) {
        // %tB gives the month's full name in the default locale. The year is printed separately
        // with %d.
        return String.format(Locale.getDefault(), "%tB %d", month, month.get(Calendar.YEAR));
    }

    @Test
    public void calendarWidgetNavigatesTheMonthOfEachWidget() throws Exception {
        // Two widgets of the same provider, to show that each keeps its own month.
        int first = bind(7, CalendarAppWidgetProvider.class), second = bind(8, CalendarAppWidgetProvider.class);
        update(new CalendarAppWidgetProvider(), first, second);
        Calendar month = DateTimeUtil.todayAt(0, 0);
        month.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(title(month), monthText(first));
        // Day 1 sits under its weekday (the week starts on calFirstWeekDay).
        int column = (month.get(Calendar.DAY_OF_WEEK) - Integer.parseInt(PrefUtil.getString(context, "calFirstWeekDay", "1")) + 7) % 7;
        // The day view's id is resolved by name at run time, from dayText0 plus the column.
        assertEquals("1", this.<TextView>view(first, context.getResources().getIdentifier("dayText0" + column, "id", context.getPackageName())).getText().toString());

        // Each click changes only the clicked widget's month: the first goes back one month and
        // the second forward one.
        click(view(first, R.id.leftButton));
        click(view(second, R.id.rightButton));
        Calendar previous = (Calendar) month.clone(), next = (Calendar) month.clone();
        previous.add(Calendar.MONTH, -1);
        next.add(Calendar.MONTH, 1);
        assertEquals(title(previous), monthText(first));
        assertEquals(title(next), monthText(second));

        // The month title opens the picker for that widget; the picked month is drawn there.
        CalendarAppWidgetMonthPickerActivity picker = Robolectric.buildActivity(CalendarAppWidgetMonthPickerActivity.class, click(view(second, R.id.monthText))).setup().get();
        DialogFragment dialog = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("dialog");
        ((NumberPicker) dialog.getDialog().findViewById(R.id.monthNumberPicker)).setValue(Calendar.MARCH);
        ((NumberPicker) dialog.getDialog().findViewById(R.id.yearNumberPicker)).setValue(month.get(Calendar.YEAR) + 2);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the picked month to the widget before its title is read.
        ShadowLooper.idleMainLooper();
        assertEquals(title(DateTimeUtil.dateAt(month.get(Calendar.YEAR) + 2, Calendar.MARCH, 1, 0, 0)), monthText(second));
        assertEquals(title(previous), monthText(first));
        assertTrue(picker.isFinishing());

        // Deleting the second widget removes its per-id month and last-update preferences, so the
        // defaults -1 and 0 come back.
        new CalendarAppWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second));
        assertEquals(-1, PrefUtil.getIntOrDefault(context, "calCurrentMonth" + second, -1));
        assertEquals(0, ReminderPrefs.getCalendarLastUpdate(context, second));
    }

    @Test
    public void calendarWidgetTexts() {
        int id = bind(7, CalendarAppWidgetProvider.class);
        PrefUtil.putBoolean(context, "active", false);
        update(new CalendarAppWidgetProvider(), id);
        assertEquals("INACTIVE", this.<TextView>view(id, R.id.notAvailableTextView).getText().toString());
        assertEquals(View.GONE, view(id, R.id.calRootLayout).getVisibility());

        // A missing add-on comes first, and a tap offers it.
        shadowOf(context.getPackageManager()).removePackage("com.tallevel.pillreminderwidget");
        update(new CalendarAppWidgetProvider(), id);
        TextView text = view(id, R.id.notAvailableTextView);
        assertEquals("WIDGETS\nADD-ON\nNEEDED", text.getText().toString());
        assertEquals(AppWidgetsPurchasedCheckerActivity.class.getName(), click(text).getComponent().getClassName());
    }

    @Test
    public void calendarMonthChoice() {
        int id = bind(7, CalendarAppWidgetProvider.class);
        // Widget 7 starts on January 2020, which exercises both the stored-month path and the year
        // wrap below.
        ReminderPrefs.setCalendarYear(context, id, 2020);
        ReminderPrefs.setCalendarMonth(context, id, Calendar.JANUARY);

        // A refresh within 30 s of navigation keeps the stored month.
        ReminderPrefs.setCalendarLastUpdate(context, id, System.currentTimeMillis() - 10000);
        // Refreshes every bound widget, which here is only id 7.
        AppWidgetAlarmScheduler.updateAppWidgets(context);
        ShadowLooper.idleMainLooper();
        assertEquals(title(DateTimeUtil.dateAt(2020, Calendar.JANUARY, 1, 0, 0)), monthText(id));

        // Previous from January is December of the year before.
        context.sendBroadcast(new Intent("com.tallevel.pillreminder.calendarWidget.prevMonth").setClass(context, CalendarAppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ShadowLooper.idleMainLooper();
        assertEquals(title(DateTimeUtil.dateAt(2019, Calendar.DECEMBER, 1, 0, 0)), monthText(id));
        // The year is written back along with the month, so later refreshes start from December
        // 2019.
        assertEquals(2019, ReminderPrefs.getCalendarYear(context, id));

        // Later than 30 s, a refresh returns to the current month.
        ReminderPrefs.setCalendarLastUpdate(context, id, System.currentTimeMillis() - 31000);
        AppWidgetAlarmScheduler.updateAppWidgets(context);
        ShadowLooper.idleMainLooper();
        // title ignores the day, so today's date stands for the current month.
        assertEquals(title(DateTimeUtil.todayAt(0, 0)), monthText(id));
    }

    @Test
    public void refreshesRedrawEveryWidget() throws Exception {
        // Both kinds of widget are bound, so one refresh has to reach both providers.
        bind(7, CycleAppWidgetProvider.class);
        int calendar = bind(8, CalendarAppWidgetProvider.class);
        String thisMonth = title(DateTimeUtil.todayAt(0, 0));

        // The midnight refresh alarm.
        new UpdateAppWidgetsAlarmReceiver().onReceive(context, new Intent(context, UpdateAppWidgetsAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        // Nothing clears the list before this refresh, so it holds everything drawn during the
        // refresh, starting with the cycle face.
        assertEquals(Arrays.asList("arc 360", "arc 102", "8", "Day", "pill", "arc 360"), DrawnCanvas.drawn);
        assertEquals(thisMonth, monthText(calendar));

        // The notification's "taken" action (the reminder at 00:00 makes today the pill's day).
        PrefUtil.putString(context, "hour", "00:00");
        // The calendar is moved to January 2000 with a fresh last update. The refresh caused by
        // the taken action then keeps that month instead of returning to today.
        ReminderPrefs.setCalendarMonth(context, calendar, Calendar.JANUARY);
        ReminderPrefs.setCalendarYear(context, calendar, 2000);
        ReminderPrefs.setCalendarLastUpdate(context, calendar, System.currentTimeMillis());
        // An array so the anonymous receiver can set it. It flips once the taken action's local
        // broadcast is sent.
        final boolean[] done = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("WearActionReceiver.broadcast.PILL_EATEN"));
        DrawnCanvas.drawn.clear();
        new WearActionReceiver().onReceive(context, new Intent(context, WearActionReceiver.class).putExtra("WearActionReceiver.extra.EXTRA_ACTION", "WearActionReceiver.action.ACTION_SET_PILL_AS_EATEN"));
        // The action completes asynchronously, so the test polls for at most 200 × 50 ms = 10 s.
        // Each turn idles the main looper so posted work and the local broadcast get delivered.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The cycle face has lost its pill bitmap now that today is taken.
        assertEquals(Arrays.asList("arc 360", "arc 102", "8", "Day", "arc 360"), DrawnCanvas.drawn);
        assertEquals(title(DateTimeUtil.dateAt(2000, Calendar.JANUARY, 1, 0, 0)), monthText(calendar));

        // A settings change.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The settings screen is created first, so the preference change below happens while it is
        // open.
        Robolectric.buildActivity(SettingsPreferenceActivity.class).setup();
        // A last update of 0 is far outside the 30 s window, so this refresh puts the calendar
        // back on the current month.
        ReminderPrefs.setCalendarLastUpdate(context, calendar, 0);
        DrawnCanvas.drawn.clear();
        PrefUtil.putBoolean(context, "vibration", false);
        // The preference write alone triggers the redraw, and idling delivers it.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("arc 360", "arc 102", "8", "Day", "arc 360"), DrawnCanvas.drawn);
        assertEquals(thisMonth, monthText(calendar));
    }
}
