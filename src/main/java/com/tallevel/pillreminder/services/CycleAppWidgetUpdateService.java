/*
 * Renders the cycle-day widget as one bitmap and pushes the same RemoteViews to every widget id in
 * the intent with a single updateAppWidget call. If WidgetPrefs is inactive or the companion
 * package is missing, it draws a message instead. Otherwise it draws a full thin circle, a thick
 * arc proportional to the current cycle day, the day number with a label, and a pill icon when
 * today's pill is due and not yet taken. Colours and the shadow switch come from AppPrefs; cycle
 * day, cycle length and pill status come from PillTracker and PillDayEntry.
 */
package com.tallevel.pillreminder.services;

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
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.tallevel.pillreminder.PillTracker;
import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.MainPagerActivity;
import com.tallevel.pillreminder.activities.appWidgets.AppWidgetsPurchasedCheckerActivity;
import com.tallevel.pillreminder.data.PillDayEntry;
import com.tallevel.pillreminder.packages.PackageUtils;
import com.tallevel.pillreminder.preferences.AppPrefs;
import com.tallevel.pillreminder.preferences.WidgetPrefs;
import com.tallevel.pillreminder.utils.CalendarUtils;
import com.tallevel.pillreminder.utils.UiUtils;

import java.util.Locale;

public class CycleAppWidgetUpdateService extends JobIntentService {
	/**
	 * All sizes are in dp. The arc rect runs from 18 to 238 inside 256, so the circle is 220dp
	 * across and centred.
	 */
	private static float backgroundSize = 256.0f;
	private static float bigArcStrokeWidth = 16.0f;
	private static float thinArcStrokeWidth = 2.0f;
	private static float arcInset = 18f;
	private static float arcSize = 238f;
	private static float bigTextSize = 80.0f;
	private static float smallTextSize = 32.0f;
	private static float shadowOffset = 5.0f;
	private static float shadowRadius = 5.0f;
	
	@Override
	protected void onHandleWork(Intent fromIntent) {
		Context context = getApplicationContext();
		Intent intent;
		// dayNumber stays 0 while inactive; Math.max also turns a negative cycle day into 0.
		int dayNumber=0;
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		WidgetPrefs.initialize(context);

		int[] allWidgetIds = fromIntent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		
		if (WidgetPrefs.isActive(context)){
			dayNumber = Math.max(0,PillTracker.getCycleDay(context));
		}

		// Day 7 of 28 gives 0.25 * 360 = 90 degrees, truncated by the cast. A cycle length of 0
		// gives Infinity, or NaN on day 0, which the int cast turns into Integer.MAX_VALUE or 0.
		int arcDegrees = (int)(((float)dayNumber / PillTracker.getCycleLength(context)) * 360.0f);
	
		Paint arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(UiUtils.dpToPx(bigArcStrokeWidth,context));
		arcPaint.setColor(AppPrefs.getColor(context, "cycleWidgetBigArcColor"));
		// The shadow preference defaults to true, and the same blur radius and offset are applied
		// to all four paints.
		if (AppPrefs.getBoolean(context,"cycleWidgetShowShadow",true)){
			arcPaint.setShadowLayer(UiUtils.dpToPx(shadowRadius,context), UiUtils.dpToPx(shadowOffset,context), UiUtils.dpToPx(shadowOffset,context), 0xFF111111);
		}
		
		Paint arcBgPaint = new Paint();
		arcBgPaint.setAntiAlias(true);
		arcBgPaint.setStyle(Paint.Style.STROKE);
		arcBgPaint.setStrokeWidth(UiUtils.dpToPx(thinArcStrokeWidth,context));
		arcBgPaint.setColor(AppPrefs.getColor(context, "cycleWidgetThinArcColor"));
		if (AppPrefs.getBoolean(context,"cycleWidgetShowShadow",true)){
			arcBgPaint.setShadowLayer(UiUtils.dpToPx(shadowRadius,context), UiUtils.dpToPx(shadowOffset,context), UiUtils.dpToPx(shadowOffset,context), 0xFF111111);
		}
				
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(AppPrefs.getColor(context,"cycleWidgetTextArcColor"));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(UiUtils.dpToPx(bigTextSize,context));
		if (AppPrefs.getBoolean(context,"cycleWidgetShowShadow",true)){
			textPaint.setShadowLayer(UiUtils.dpToPx(shadowRadius,context), UiUtils.dpToPx(shadowOffset,context), UiUtils.dpToPx(shadowOffset,context), 0xFF111111);
		}
		
		Paint textPaint2 = new Paint();
		textPaint2.setAntiAlias(true);
		textPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint2.setColor(AppPrefs.getColor(context,"cycleWidgetTextArcColor"));
		textPaint2.setTextAlign(Paint.Align.CENTER);
		textPaint2.setTextSize(UiUtils.dpToPx(smallTextSize,context));
		if (AppPrefs.getBoolean(context,"cycleWidgetShowShadow",true)){
			textPaint2.setShadowLayer(UiUtils.dpToPx(shadowRadius,context), UiUtils.dpToPx(shadowOffset,context), UiUtils.dpToPx(shadowOffset,context), 0xFF111111);
		}
		
		Paint myPaint = new Paint();
		// The lighting filter multiplies the pill bitmap's RGB by the text colour. The unsigned
		// shift takes the colour's top byte as alpha, for example 0x80FFFFFF gives 128, where a
		// signed shift would give a negative value.
		myPaint.setColorFilter(new LightingColorFilter(AppPrefs.getColor(context, "cycleWidgetTextArcColor"), 1));
		myPaint.setAlpha(AppPrefs.getColor(context, "cycleWidgetTextArcColor") >>> 24);
        myPaint.setAntiAlias(true);
                
		Bitmap myprint = Bitmap.createBitmap((int)UiUtils.dpToPx(backgroundSize,context), (int)UiUtils.dpToPx(backgroundSize,context), Bitmap.Config.ARGB_4444);
		Canvas mycanvas = new Canvas(myprint);	
		
		// Inactive is checked first, so the inactive text wins even when the package is missing.
		if (!WidgetPrefs.isActive(context)){
			textPaint2.setColor(Color.WHITE);
			// Subtracting half of descent plus ascent (ascent is negative) moves the baseline so
			// the text is centred vertically on the given y.
			mycanvas.drawText(context.getString(R.string.inactive).toUpperCase(Locale.getDefault()), UiUtils.dpToPx(backgroundSize / 2.0f,context),UiUtils.dpToPx(backgroundSize / 2.0f,context) - (textPaint2.descent() + textPaint2.ascent()) / 2,textPaint2);
		}else if (!PackageUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget")){
			textPaint2.setColor(Color.WHITE);
			// The three message lines sit at one quarter, one half and three quarters of the
			// height.
			mycanvas.drawText(context.getString(R.string.widget_not_available_1).toUpperCase(Locale.getDefault()), UiUtils.dpToPx(backgroundSize / 2.0f,context),UiUtils.dpToPx(backgroundSize / 4.0f,context) - (textPaint2.descent() + textPaint2.ascent()) / 2,textPaint2);
			mycanvas.drawText(context.getString(R.string.widget_not_available_2).toUpperCase(Locale.getDefault()), UiUtils.dpToPx(backgroundSize / 2.0f,context),UiUtils.dpToPx(backgroundSize / 2.0f,context) - (textPaint2.descent() + textPaint2.ascent()) / 2,textPaint2);
			mycanvas.drawText(context.getString(R.string.widget_not_available_3).toUpperCase(Locale.getDefault()), UiUtils.dpToPx(backgroundSize / 2.0f,context),UiUtils.dpToPx(backgroundSize,context) * 0.75f - (textPaint2.descent() + textPaint2.ascent()) / 2,textPaint2);
		}else{
			// Both arcs start at -90 degrees, which is 12 o'clock, and sweep clockwise; the full
			// thin circle is drawn first so the thick arc lies on top.
			mycanvas.drawArc(new RectF(UiUtils.dpToPx(arcInset,context),UiUtils.dpToPx(arcInset,context),UiUtils.dpToPx(arcSize,context),UiUtils.dpToPx(arcSize,context)), -90, 360, false, arcBgPaint);
			mycanvas.drawArc(new RectF(UiUtils.dpToPx(arcInset,context),UiUtils.dpToPx(arcInset,context),UiUtils.dpToPx(arcSize,context),UiUtils.dpToPx(arcSize,context)), -90, arcDegrees, false, arcPaint);
			mycanvas.drawText(String.valueOf(dayNumber), UiUtils.dpToPx(backgroundSize / 2.0f,context),UiUtils.dpToPx(backgroundSize / 2.0f,context) - (textPaint.descent() + textPaint.ascent()) / 2,textPaint);
			mycanvas.drawText(context.getString(R.string.day), UiUtils.dpToPx(backgroundSize / 2.0f,context),UiUtils.dpToPx(backgroundSize / 4.0f,context) - (textPaint2.descent() + textPaint2.ascent()) / 2,textPaint2);
			// The pill shows only when a cycle day is known, today has a pill, and no entry
			// records today as taken.
			if (dayNumber > 0 && PillTracker.getTodayPillStatus(context) != PillTracker.PillStatus.NO_PILL && !PillDayEntry.isTakenOn(context, CalendarUtils.getToday(0,0))){
				Bitmap pill = BitmapFactory.decodeResource(context.getResources(), AppPrefs.getBoolean(context,"cycleWidgetShowShadow",true) ? R.drawable.pill : R.drawable.pill_noshadow);
				// The pill is centred horizontally, with its centre at three quarters of the
				// height.
				mycanvas.drawBitmap(pill, UiUtils.dpToPx(backgroundSize,context) / 2.0f - pill.getWidth() / 2,UiUtils.dpToPx(backgroundSize,context) * 0.75f - pill.getHeight() / 2, myPaint);
			}			
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.cycle_widget);
		views.setImageViewBitmap(R.id.widgetImage,myprint);
		views.setViewVisibility(R.id.widgetLoading, View.GONE);
		views.setViewVisibility(R.id.widgetImage, View.VISIBLE);

		if (PackageUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget")){
		    intent = new Intent(context, MainPagerActivity.class);
		}else{
			intent = new Intent(context, AppWidgetsPurchasedCheckerActivity.class);
        	intent.putExtra(AppWidgetsPurchasedCheckerActivity.EXTRA_FROM_WIDGET, true);
		}
		// The tap target depends only on whether the package is installed, and request code 0 is
		// shared with the calendar widget's tap intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widgetImage, pendingIntent);
		appWidgetManager.updateAppWidget(allWidgetIds, views);
	}
}
