/*
 * Renders the cycle-progress widget as a background WorkManager job: one 256dp bitmap is drawn and
 * pushed to every widget id in the input in a single update. With reminders active and the
 * companion widget package installed, it shows a ring filled in proportion to the current cycle
 * day and the day number. It also shows a pill icon while today's pill is still due. Otherwise the
 * bitmap carries an inactive or not-available message. Colours and shadows come from PrefUtil
 * settings.
 */
package com.tallevel.pillreminder.workers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.MainPagerActivity;
import com.tallevel.pillreminder.activities.appWidgets.AppWidgetsPurchasedCheckerActivity;

import java.util.Calendar;
import java.util.Locale;

import app.alarms.PillDates;
import app.store.AppInstallUtils;
import app.data.Note;
import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;
import app.util.DateTimeUtil;
import app.util.DialogUtil;

public class CycleAppWidgetUpdateWorker extends Worker {
    public CycleAppWidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ReminderPrefs.upgradePreferences(context);

        int[] appWidgetIds = getInputData().getIntArray("appWidgetIds");

        Paint paint1 = new Paint();
        // Stays 0 when reminders are inactive, and negative cycle days from PillDates are clamped
        // to 0.
        int cycleDay = 0;
        if (ReminderPrefs.isActive(context)) {
            cycleDay = Math.max(0, PillDates.getCurrentCycleDay(context));
        }
        // Despite its name this is degrees of arc, not percent: day 7 of a 28-day cycle gives 7 /
        // 28 * 360 = 90.
        int cyclePercent = (int)(cycleDay / (float)PillDates.getCycleLength(context) * 360);

        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.STROKE);
        // Thick 16dp stroke for the progress arc. paint3 is the thin full ring under it, paint2
        // the large day number, and paint4 the smaller labels and messages.
        paint1.setStrokeWidth(DialogUtil.dpToPx(16, context));
        paint1.setColor(PrefUtil.getInt(context, "cycleWidgetBigArcColor"));

        // Each paint gets the same 5dp blur and offset when shadows are enabled, which is the
        // default.
        if (PrefUtil.getBoolean(context, "cycleWidgetShowShadow", true)) {
            paint1.setShadowLayer(DialogUtil.dpToPx(5, context), DialogUtil.dpToPx(5, context), DialogUtil.dpToPx(5, context), 0xFF111111);
        }

        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeWidth(DialogUtil.dpToPx(2, context));
        paint3.setColor(PrefUtil.getInt(context, "cycleWidgetThinArcColor"));

        if (PrefUtil.getBoolean(context, "cycleWidgetShowShadow", true)) {
            paint3.setShadowLayer(DialogUtil.dpToPx(5, context), DialogUtil.dpToPx(5, context), DialogUtil.dpToPx(5, context), 0xFF111111);
        }

        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);
        paint2.setColor(PrefUtil.getInt(context, "cycleWidgetTextArcColor"));
        paint2.setTextAlign(Paint.Align.CENTER);
        paint2.setTextSize(DialogUtil.dpToPx(80, context));

        if (PrefUtil.getBoolean(context, "cycleWidgetShowShadow", true)) {
            paint2.setShadowLayer(DialogUtil.dpToPx(5, context), DialogUtil.dpToPx(5, context), DialogUtil.dpToPx(5, context), 0xFF111111);
        }

        Paint paint4 = new Paint();
        paint4.setAntiAlias(true);
        paint4.setStyle(Paint.Style.FILL_AND_STROKE);
        paint4.setColor(PrefUtil.getInt(context, "cycleWidgetTextArcColor"));
        paint4.setTextAlign(Paint.Align.CENTER);
        paint4.setTextSize(DialogUtil.dpToPx(32, context));

        if (PrefUtil.getBoolean(context, "cycleWidgetShowShadow", true)) {
            paint4.setShadowLayer(DialogUtil.dpToPx(5, context), DialogUtil.dpToPx(5, context), DialogUtil.dpToPx(5, context), 0xFF111111);
        }

        Paint paint5 = new Paint();
        // Multiplies each bitmap channel by the matching text colour channel, so white areas of
        // the pill image take the text colour. The alpha comes from the colour's top byte, and >>>
        // keeps it in 0..255 for colours whose int value is negative.
        paint5.setColorFilter(new LightingColorFilter(PrefUtil.getInt(context, "cycleWidgetTextArcColor"), 1));
        paint5.setAlpha(PrefUtil.getInt(context, "cycleWidgetTextArcColor")>>>24);
        paint5.setAntiAlias(true);

        Bitmap img = Bitmap.createBitmap((int)DialogUtil.dpToPx(256, context), (int)DialogUtil.dpToPx(256, context), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(img);

        // Inactive is checked before the companion package here, the reverse of the calendar
        // worker's order. Both message branches force white text.
        if (!ReminderPrefs.isActive(context)) {
            paint4.setColor(Color.WHITE);
            // Subtracting half of descent plus ascent centres the text vertically on y, because
            // ascent is negative: ascent -30 and descent 8 move the baseline 11 px below the
            // centre.
            canvas.drawText(
                    context.getString(R.string.inactive).toUpperCase(Locale.getDefault()),
                    DialogUtil.dpToPx(128, context),
                    DialogUtil.dpToPx(128, context) - (paint4.descent() + paint4.ascent()) / 2,
                    paint4
            );

        }
        else if (!AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget")) {
            // The three lines sit at a quarter, half and three quarters of the bitmap height.
            paint4.setColor(Color.WHITE);
            canvas.drawText(
                    context.getString(R.string.widget_not_available_1).toUpperCase(Locale.getDefault()),
                    DialogUtil.dpToPx(128, context),
                    DialogUtil.dpToPx(64, context) - (paint4.descent() + paint4.ascent()) / 2,
                    paint4
            );
            canvas.drawText(
                    context.getString(R.string.widget_not_available_2).toUpperCase(Locale.getDefault()),
                    DialogUtil.dpToPx(128, context),
                    DialogUtil.dpToPx(128, context) - (paint4.descent() + paint4.ascent()) / 2,
                    paint4
            );
            canvas.drawText(
                    context.getString(R.string.widget_not_available_3).toUpperCase(Locale.getDefault()),
                    DialogUtil.dpToPx(128, context),
                    DialogUtil.dpToPx(256, context)*0.75f - (paint4.descent() + paint4.ascent()) / 2,
                    paint4
            );
        }
        else {
            // An 18dp inset on a 256dp bitmap leaves a 220dp circle, so the 16dp stroke (8dp each
            // side of the edge) stays inside. Both arcs start at -90 degrees, the top, and run
            // clockwise.
            RectF oval1 = new RectF(DialogUtil.dpToPx(18, context), DialogUtil.dpToPx(18, context), DialogUtil.dpToPx(238, context), DialogUtil.dpToPx(238, context));
            canvas.drawArc(oval1, -90, 360, false, paint3);

            RectF oval2 = new RectF(DialogUtil.dpToPx(18, context), DialogUtil.dpToPx(18, context), DialogUtil.dpToPx(238, context), DialogUtil.dpToPx(238, context));
            canvas.drawArc(oval2, -90, cyclePercent, false, paint1);

            canvas.drawText(String.valueOf(cycleDay), DialogUtil.dpToPx(128, context), DialogUtil.dpToPx(128, context) - (paint2.descent() + paint2.ascent()) / 2, paint2);
            canvas.drawText(context.getString(R.string.day), DialogUtil.dpToPx(128, context), DialogUtil.dpToPx(64, context) - (paint4.descent() + paint4.ascent()) / 2, paint4);

            // The pill icon appears only on a cycle day past 0, on a pill day, and while no intake
            // is recorded for today's midnight. It is centred horizontally at three quarters of
            // the height and tinted by paint5.
            if (cycleDay>0) {
                if (PillDates.getTodayPillType(context) != PillDates.PillType.NO_PILL) {
                    Calendar todayDate = DateTimeUtil.todayAt(0, 0);
                    if (!Note.isEatenOn(context, todayDate)) {
                        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), PrefUtil.getBoolean(context, "cycleWidgetShowShadow", true) ? R.drawable.pill : R.drawable.pill_noshadow);
                        canvas.drawBitmap(bg, DialogUtil.dpToPx(256, context) / 2f - bg.getWidth() / 2, DialogUtil.dpToPx(256, context) * 0.75f - bg.getHeight() / 2, paint5);
                    }
                }
            }
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.cycle_widget);
        views.setImageViewBitmap(R.id.widgetImage, img);
        views.setViewVisibility(R.id.widgetLoading, View.GONE);
        views.setViewVisibility(R.id.widgetImage, View.VISIBLE);

        // Uses the same tap logic as the calendar widget: the main screen with the companion
        // package, and the purchase checker with the update-widgets extra without it. Request code
        // 0 is enough because the intent carries no widget id.
        Intent widgetAppLaunchIntent = AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget") ?
                new Intent(context, MainPagerActivity.class)
                : new Intent(context, AppWidgetsPurchasedCheckerActivity.class).putExtra(AppWidgetsPurchasedCheckerActivity.updateWidgetsExtra, true);
        PendingIntent widgetAppLaunchPendingIntent = PendingIntent.getActivity(context, 0, widgetAppLaunchIntent, 0  | (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE:0));
        views.setOnClickPendingIntent(R.id.widgetImage, widgetAppLaunchPendingIntent);

        // The array overload applies the one RemoteViews to every id, so all cycle widgets show
        // the same image.
        appWidgetManager.updateAppWidget(appWidgetIds, views);

        return Result.success();
    }
}
