/*
 * Renders the month-calendar home-screen widget as a background WorkManager job. doWork reads the
 * widget ids from its input data and handles each id in one of two ways. It either shows a message
 * saying why the calendar is unavailable, or it shows a spinner, pushes that state, fills the
 * calendar through drawCalendar and pushes again with the spinner hidden. drawCalendar picks the
 * month from the input action or an explicit month and year, from the month stored for that
 * widget, or from today. It writes the chosen month back, so later runs and prev/next taps start
 * from it. buildInputData builds the action, year and month input that doWork hands to
 * drawCalendar.
 */
package com.tallevel.pillreminder.workers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.MainPagerActivity;
import com.tallevel.pillreminder.activities.appWidgets.AppWidgetsPurchasedCheckerActivity;
import com.tallevel.pillreminder.activities.appWidgets.CalendarAppWidgetMonthPickerActivity;
import com.tallevel.pillreminder.appWidgets.CalendarAppWidgetProvider;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.alarms.PillDates;
import app.store.AppInstallUtils;
import app.data.Note;
import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;
import app.util.DateTimeUtil;
import app.util.DialogUtil;

public class CalendarAppWidgetUpdateWorker extends Worker {
    /**
     * Selects which controls setLoadingState shows: UPDATING swaps the arrows and month title for
     * the progress bar, and NORMAL restores them.
     */
    private enum RefreshState {
        UPDATING,
        NORMAL
    }

    public CalendarAppWidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Each key is written only when its argument is non-null, so doWork reads an absent month or
     * year as its default -1 and an absent action as null. The widget id array that doWork reads
     * under "appWidgetIds" is not set here.
     */
    public static Data buildInputData(String action, Integer year, Integer month) {
        Data.Builder builder = new Data.Builder();

        if (action != null) {
            builder.putString("com.tallevel.pillreminder.calendarWidget.action", action);
        }
        if (year != null) {
            builder.putInt("com.tallevel.pillreminder.calendarWidget.year", year);
        }
        if (month != null) {
            builder.putInt("com.tallevel.pillreminder.calendarWidget.month", month);
        }

        return builder.build();
    }

    /**
     * Fills views for one widget: background, arrows, title, weekday header and a 6x7 day grid
     * with pill icons, then wires the arrow, title and grid taps. It stores the shown month and
     * year per widget in ReminderPrefs, and also the time whenever the month came from navigation.
     * calendarYear and calendarMonth are -1 when not given, and calendarMonth uses Calendar's
     * 0-based months.
     */
    private void drawCalendar(Context context, RemoteViews views, int widgetId, String action, int calendarYear, int calendarMonth) {
        // The first weekday is stored as a string holding a Calendar day constant (1 = Sunday ...
        // 7 = Saturday), and a stored value that is not an integer makes parseInt throw.
        int weekFirstDay = Integer.parseInt(PrefUtil.getString(context, "calFirstWeekDay", String.valueOf(Calendar.SUNDAY)));
        int bgColor = PrefUtil.getInt(context, "calBgColor");
        int textColor = PrefUtil.getInt(context, "calTextColor");
        // Both start at today's midnight. today stays fixed for comparisons, while baseDate
        // becomes the first of the shown month and then walks through its days.
        Calendar today = DateTimeUtil.todayAt(0,0);
        Calendar baseDate = DateTimeUtil.todayAt(0,0);

        // Setting day 1 before any month or year change keeps the lenient Calendar from rolling
        // over, e.g. moving from the 31st into a 30-day month.
        baseDate.set(Calendar.DAY_OF_MONTH, 1);

        // Navigation means a prev/next action or both an explicit month and year; a month given
        // without a year, or a year without a month, counts as neither.
        boolean isCalledFromPrevOrNextMonth =
                "com.tallevel.pillreminder.calendarWidget.prevMonth".equals(action)
                        || "com.tallevel.pillreminder.calendarWidget.nextMonth".equals(action)
                        || (calendarMonth != -1 && calendarYear != -1);
        // A widget navigated within the last 30 seconds keeps its stored month
        boolean isRefresh = (Calendar.getInstance().getTimeInMillis() - ReminderPrefs.getCalendarLastUpdate(context, widgetId)) < 30 * 1000;

        // A plain update outside the 30-second window skips this block and shows the current
        // month. Only navigation rewrites the timestamp, so refreshes inside the window do not
        // extend it.
        if (isRefresh || isCalledFromPrevOrNextMonth) {
            baseDate.set(Calendar.MONTH, ReminderPrefs.getCalendarMonth(context, widgetId));
            baseDate.set(Calendar.YEAR, ReminderPrefs.getCalendarYear(context, widgetId));

            if (isCalledFromPrevOrNextMonth) {
                // Explicit values win over a prev/next step. For the step case, a stored month 11
                // with nextMonth becomes month 0 of the following year, because add carries into
                // YEAR.
                if (calendarMonth != -1 && calendarYear != -1) {
                    baseDate.set(Calendar.YEAR, calendarYear);
                    baseDate.set(Calendar.MONTH, calendarMonth);
                }
                else {
                    if ("com.tallevel.pillreminder.calendarWidget.prevMonth".equals(action)) {
                        baseDate.add(Calendar.MONTH, -1);
                    } else if ("com.tallevel.pillreminder.calendarWidget.nextMonth".equals(action)) {
                        baseDate.add(Calendar.MONTH, 1);
                    }
                }

                ReminderPrefs.setCalendarLastUpdate(context, widgetId, Calendar.getInstance().getTimeInMillis());
            }
        }

        // Saved after every draw, so the next prev/next step starts from the month shown now.
        int month = baseDate.get(Calendar.MONTH);
        int year = baseDate.get(Calendar.YEAR);
        ReminderPrefs.setCalendarMonth(context, widgetId, month);
        ReminderPrefs.setCalendarYear(context, widgetId, year);

        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setColor(textColor);
        paint1.setStrokeWidth(DialogUtil.dpToPx(3, context));

        // 48dp ring for today's cell. Insetting the oval by the stroke width keeps the 3dp stroke,
        // which is centred on the oval edge, inside the bitmap.
        float imgSize = DialogUtil.dpToPx(48, context);
        Bitmap todayRingImg = Bitmap.createBitmap((int) (imgSize), (int) (imgSize), Bitmap.Config.ARGB_4444);
        Canvas canvas1 = new Canvas(todayRingImg);
        RectF oval1 = new RectF(
                paint1.getStrokeWidth(),
                paint1.getStrokeWidth(),
                imgSize-paint1.getStrokeWidth(),
                imgSize-paint1.getStrokeWidth()
        );
        canvas1.drawArc(oval1, 0, 360, false, paint1);

        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setColor(bgColor);

        imgSize = DialogUtil.dpToPx(256, context);
        Bitmap bgImg = Bitmap.createBitmap((int) (imgSize), (int) (imgSize), Bitmap.Config.ARGB_4444);
        Canvas canvasBg = new Canvas(bgImg);
        RectF bgOval = new RectF(
                0,
                0,
                imgSize,
                imgSize
        );
        canvasBg.drawRoundRect(bgOval, DialogUtil.dpToPx(10, context), DialogUtil.dpToPx(10, context), paint2);

        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setColor(textColor);
        paint3.setStyle(Paint.Style.FILL_AND_STROKE);

        // Left arrow: a triangle with its tip at the left middle and its base at three quarters of
        // the width. arrowImg3 mirrors it to point right.
        imgSize = DialogUtil.dpToPx(32, context);
        Bitmap arrowImg2 = Bitmap.createBitmap((int) (imgSize), (int) (imgSize), Bitmap.Config.ARGB_4444);
        Canvas canvas2 = new Canvas(arrowImg2);
        Path arrowPath = new Path();
        arrowPath.moveTo(0, imgSize*0.5f);
        arrowPath.lineTo(imgSize*0.75f, 0);
        arrowPath.lineTo(imgSize*0.75f, imgSize);
        arrowPath.close();
        canvas2.drawPath(arrowPath, paint3);

        Bitmap arrowImg3 = Bitmap.createBitmap((int) (imgSize), (int) (imgSize), Bitmap.Config.ARGB_4444);
        Canvas canvas3 = new Canvas(arrowImg3);
        arrowPath = new Path();
        arrowPath.moveTo(imgSize, imgSize*0.5f);
        arrowPath.lineTo(imgSize*0.25f, 0);
        arrowPath.lineTo(imgSize*0.25f, imgSize);
        arrowPath.close();
        canvas3.drawPath(arrowPath, paint3);

        views.setImageViewBitmap(R.id.backgroundImage, bgImg);
        views.setImageViewBitmap(R.id.leftButton, arrowImg2);
        views.setImageViewBitmap(R.id.rightButton, arrowImg3);
        views.setTextColor(R.id.monthText, textColor);
        // %tB formats baseDate as the full month name in the default locale, followed by the year
        // in bold.
        views.setTextViewText(
                R.id.monthText,
                DialogUtil.styleTextNoUnderline(
                        String.format(Locale.getDefault(), "%tB", baseDate) + " " + baseDate.get(Calendar.YEAR),
                        Typeface.BOLD
                )
        );

        // getShortWeekdays is indexed by Calendar day constants 1..7 with index 0 unused, which is
        // why weekday below is shifted into 1..7.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();

        for (int i=0;i<7;i++) {
            // Rotates the week to start at weekFirstDay: with Monday (2) first, i = 0 gives 2
            // (Monday) and i = 6 gives 7 % 7 + 1 = 1 (Sunday). Header ids are dayText0..dayText6,
            // distinct from the two-digit grid ids below.
            int weekday = ((weekFirstDay-1)+i) % 7 + 1;
            @SuppressLint("DiscouragedApi")
            int dayTxtId = context.getResources().getIdentifier("dayText" + i, "id", context.getPackageName());
            views.setTextColor(dayTxtId, textColor);
            views.setTextViewText(dayTxtId, weekdays[weekday]);
        }

        // Indexed below by day of month minus one, so the list must hold one entry per day of the
        // shown month, starting at day 1.
        ArrayList<Note> notes = Note.getForMonth(context, baseDate.get(Calendar.YEAR), baseDate.get(Calendar.MONTH));

        // Number of blank leading cells in the first row. The 1st on a Wednesday (4) with Monday
        // (2) first gives 2. The 1st on a Sunday (1) with Monday first gives -1, which wraps to 6.
        int weekdayDiff = baseDate.get(Calendar.DAY_OF_WEEK) - weekFirstDay;

        if (weekdayDiff<0) weekdayDiff += 7;

        for (int rowNum=0 ; rowNum<6 ; rowNum++) {
            for (int colNum=0 ; colNum<7 ; colNum++) {
                // This is string concatenation, not addition: row 2, column 3 looks up dayImg23.
                @SuppressLint("DiscouragedApi") int dayImgId = context.getResources().getIdentifier("dayImg" + rowNum+colNum, "id", context.getPackageName());
                @SuppressLint("DiscouragedApi") int todayImgId = context.getResources().getIdentifier("todayImg" + rowNum+colNum, "id", context.getPackageName());
                @SuppressLint("DiscouragedApi") int dayTxtId = context.getResources().getIdentifier("dayText" + rowNum+colNum, "id", context.getPackageName());
                // baseDate advances only on shown cells, so leading blanks leave it on the 1st,
                // and once it passes into the next month every remaining cell is hidden. INVISIBLE
                // rather than GONE keeps each cell's place in the grid.
                boolean showDay = (rowNum>0||colNum>=weekdayDiff) && baseDate.get(Calendar.MONTH)==month;
                boolean showToday = showDay && baseDate.equals(today);
                views.setViewVisibility(dayImgId, showDay?View.VISIBLE:View.INVISIBLE);
                views.setViewVisibility(dayTxtId, showDay?View.VISIBLE:View.INVISIBLE);
                views.setViewVisibility(todayImgId, showToday?View.VISIBLE:View.INVISIBLE);

                if (showDay) {
                    PillDates.PillType pillType = PillDates.getPillTypeForDate(context, baseDate);
                    boolean isTaken = notes.get(baseDate.get(Calendar.DAY_OF_MONTH)-1).isTaken();
                    boolean hasNote = notes.get(baseDate.get(Calendar.DAY_OF_MONTH)-1).getNote() != null;

                    // No pill takes precedence over taken, and taken over the placebo/active
                    // distinction.
                    int dayImgRid = pillType == PillDates.PillType.NO_PILL ? R.drawable.pill_void :
                            (isTaken?R.drawable.pill_out:(pillType == PillDates.PillType.PLACEBO_PILL?R.drawable.pill_in_colored_2:R.drawable.pill_in));

                    views.setImageViewResource(dayImgId, dayImgRid);
                    // Italic marks today and bold a day with a note.
                    views.setTextViewText(dayTxtId,
                            DialogUtil.styleText(String.valueOf(baseDate.get(Calendar.DAY_OF_MONTH)), (baseDate.equals(today)?Typeface.ITALIC:Typeface.NORMAL) | (hasNote?Typeface.BOLD:Typeface.NORMAL), hasNote)
                    );
                    // The day number colour follows the icon: the user colour on days without a
                    // pill, white on taken pills, black on untaken ones.
                    views.setTextColor(dayTxtId, pillType == PillDates.PillType.NO_PILL ? textColor : (isTaken ? Color.WHITE : Color.BLACK));

                    if (showToday) views.setImageViewBitmap(todayImgId, todayRingImg);

                    // Advances to the next midnight, so the next shown cell gets the next day and
                    // the equals test against today can still match.
                    DateTimeUtil.addDaysAtHour(baseDate, 1, 0);
                }
            }
        }

        Intent prevMonthIntent = new Intent(context, CalendarAppWidgetProvider.class);
        prevMonthIntent.setAction("com.tallevel.pillreminder.calendarWidget.prevMonth");
        prevMonthIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
        // Using widgetId as the request code keeps one PendingIntent per widget. With a shared
        // code, FLAG_UPDATE_CURRENT would overwrite another widget's id extra with this one.
        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
        PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(
                context,
                widgetId,
                prevMonthIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE:0)
        );

        views.setOnClickPendingIntent(R.id.leftButton, pendingIntentPrev);

        Intent nextMonthIntent = new Intent(context, CalendarAppWidgetProvider.class);
        nextMonthIntent.setAction("com.tallevel.pillreminder.calendarWidget.nextMonth");
        nextMonthIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(
                context,
                widgetId,
                nextMonthIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE:0)
        );

        views.setOnClickPendingIntent(R.id.rightButton, pendingIntentNext);

        Intent showMonthPickerIntent = new Intent(context, CalendarAppWidgetMonthPickerActivity.class);
        showMonthPickerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The title opens the month picker for this widget id. Its different target component
        // keeps it apart from the arrow intents even though all three share the request code.
        PendingIntent pendingIntentShowMonthPicker = PendingIntent.getActivity(
                context,
                widgetId,
                showMonthPickerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT  | (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE:0)
        );

        views.setOnClickPendingIntent(R.id.monthText, pendingIntentShowMonthPicker);

        views.setOnClickPendingIntent(R.id.calRootLayout, PendingIntent.getActivity(context, widgetId, new Intent(), Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE:0));
    }

    /**
     * UPDATING hides the arrows with INVISIBLE, so they keep their space, and removes the title
     * with GONE to make room for the progress bar. NORMAL reverses all four.
     */
    private void setLoadingState(RefreshState state, RemoteViews views, Context context) {
        views.setViewVisibility(R.id.leftButton, state == RefreshState.NORMAL ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.rightButton, state == RefreshState.NORMAL ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.loadingProgressBar, state == RefreshState.UPDATING ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.monthText, state == RefreshState.UPDATING ? View.GONE : View.VISIBLE);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Runs before any ReminderPrefs read below.
        ReminderPrefs.upgradePreferences(context);

        // A missing companion widget package takes precedence over the inactive message. The
        // message stays unset only when both checks pass, and that decides below whether the
        // calendar is drawn.
        boolean isWidgetAppInstalled = AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget");
        String notAvailableTextString = "";
        if (!isWidgetAppInstalled) {
            notAvailableTextString = context.getString(R.string.widget_not_available_1).toUpperCase(Locale.getDefault()) + "\n" + context.getString(R.string.widget_not_available_2).toUpperCase(Locale.getDefault()) + "\n" + context.getString(R.string.widget_not_available_3).toUpperCase(Locale.getDefault());
        }
        else if (!ReminderPrefs.isActive(context)) {
            notAvailableTextString = context.getString(R.string.inactive).toUpperCase(Locale.getDefault());
        }

        int[] appWidgetIds = getInputData().getIntArray("appWidgetIds");
        for (int widgetId:appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calendar_widget);
            views.setTextViewText(R.id.notAvailableTextView, notAvailableTextString);
            if (notAvailableTextString.equals("")) {
                // The spinner state reaches the widget before the slower drawing. The same views
                // object is then drawn into and pushed again, so the final update carries both the
                // UPDATING and NORMAL settings, with NORMAL applied last.
                setLoadingState(RefreshState.UPDATING, views, context);
                appWidgetManager.updateAppWidget(widgetId, views);
                // An absent year or month reads back as -1, which drawCalendar treats as not
                // given.
                drawCalendar(
                        context,
                        views,
                        widgetId,
                        getInputData().getString("com.tallevel.pillreminder.calendarWidget.action"),
                        getInputData().getInt("com.tallevel.pillreminder.calendarWidget.year", -1),
                        getInputData().getInt("com.tallevel.pillreminder.calendarWidget.month", -1)
                );
                setLoadingState(RefreshState.NORMAL, views, context);
            }
            // Exactly one of the calendar layout and the message view ends up visible.
            views.setViewVisibility(R.id.widgetLoading, View.GONE);
            views.setViewVisibility(R.id.calRootLayout, notAvailableTextString.equals("") ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.notAvailableTextView, notAvailableTextString.equals("") ? View.GONE : View.VISIBLE);

            // Without the companion package a tap opens the purchase checker and asks it to update
            // widgets; otherwise it opens the main screen. The tap target is the day grid when the
            // calendar shows and the message otherwise.
            Intent widgetAppLaunchIntent = isWidgetAppInstalled ?
                    new Intent(context, MainPagerActivity.class)
                    : new Intent(context, AppWidgetsPurchasedCheckerActivity.class).putExtra(AppWidgetsPurchasedCheckerActivity.updateWidgetsExtra, true);
            PendingIntent widgetAppLaunchPendingIntent = PendingIntent.getActivity(context, 0, widgetAppLaunchIntent, 0  | (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE:0));
            views.setOnClickPendingIntent(notAvailableTextString.equals("") ? R.id.monthDaysLayout : R.id.notAvailableTextView, widgetAppLaunchPendingIntent);

            appWidgetManager.updateAppWidget(widgetId, views);
        }

        return Result.success();
    }
}
