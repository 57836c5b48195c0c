/*
 * Draws a month-calendar home-screen widget from a JobIntentService. onHandleWork handles every
 * widget id in the intent's EXTRA_APPWIDGET_IDS array. For each id it either shows a not-available
 * or inactive message, or it shows a loading state, calls buildCalendar and then pushes the
 * finished views. buildCalendar picks the month from the month/year extras, the prev/next action
 * or the month saved in WidgetPrefs, and writes the chosen month back. It then draws the
 * background, arrow and today-ring bitmaps and fills a 6-by-7 grid from PillTracker and
 * PillDayEntry. WidgetPrefs month, year and month-change time carry the per-widget state between
 * runs.
 */
package com.tallevel.pillreminder.services;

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

import androidx.core.app.JobIntentService;

import com.tallevel.pillreminder.PillTracker;
import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.MainPagerActivity;
import com.tallevel.pillreminder.activities.appWidgets.AppWidgetsPurchasedCheckerActivity;
import com.tallevel.pillreminder.activities.appWidgets.CalendarAppWidgetMonthPickerActivity;
import com.tallevel.pillreminder.appWidgets.CalendarAppWidgetProvider;
import com.tallevel.pillreminder.data.PillDayEntry;
import com.tallevel.pillreminder.packages.PackageUtils;
import com.tallevel.pillreminder.preferences.AppPrefs;
import com.tallevel.pillreminder.preferences.WidgetPrefs;
import com.tallevel.pillreminder.utils.CalendarUtils;
import com.tallevel.pillreminder.utils.UiUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarAppWidgetUpdateService extends JobIntentService {
	/**
	 * The two action strings are set on the arrow PendingIntents and compared with
	 * intent.getAction() in buildCalendar, so renaming one breaks month navigation.
	 */
	public static String prevMonthAction = "com.tallevel.pillreminder.calendarWidget.prevMonth";
	public static String nextMonthAction = "com.tallevel.pillreminder.calendarWidget.nextMonth";
	/**
	 * The month and year extras are only honoured when both are present; the month is a
	 * Calendar.MONTH value, so January is 0.
	 */
	public static String yearExtra = "com.tallevel.pillreminder.calendarWidget.year";
	public static String monthExtra = "com.tallevel.pillreminder.calendarWidget.month";
	/**
	 * Both sizes are in dp and pass through dpToPx before use.
	 */
	private static float backgroundSize = 256.0f;
	private static float cornerRadius = 10.0f;

	private enum WidgetStatus {
		UPDATING,
		NORMAL
	}

	/**
	 * UPDATING makes the arrows INVISIBLE, so they keep their layout space, and hides the month
	 * text with GONE so the progress bar takes its place; NORMAL reverses both.
	 */
	private void setLoadingState(WidgetStatus widgetStatus, RemoteViews views, Context context) {
		views.setViewVisibility(R.id.leftButton, (widgetStatus == WidgetStatus.NORMAL ? View.VISIBLE : View.INVISIBLE));
		views.setViewVisibility(R.id.rightButton, (widgetStatus == WidgetStatus.NORMAL ? View.VISIBLE : View.INVISIBLE));
		views.setViewVisibility(R.id.loadingProgressBar, (widgetStatus == WidgetStatus.UPDATING ? View.VISIBLE : View.GONE));
		views.setViewVisibility(R.id.monthText, (widgetStatus == WidgetStatus.UPDATING ? View.GONE : View.VISIBLE));
	}

	private void buildCalendar(Context context, RemoteViews views, int appWidgetId, Intent intent) {
		// The preference holds a Calendar day constant as a string (1 is Sunday), because it is
		// subtracted from DAY_OF_WEEK below; a non-numeric value makes parseInt throw.
		int firstWeekDay = Integer.parseInt(AppPrefs.getString(context, "calFirstWeekDay", "1"));
		int bgColor = AppPrefs.getColor(context, "calBgColor");
		int textColor = AppPrefs.getColor(context, "calTextColor");

		// today is later matched with Calendar.equals, which compares the exact time, so grid days
		// must be produced by the same helpers to match.
		Calendar today = CalendarUtils.getToday(0, 0);

		Calendar calendar = CalendarUtils.getToday(0, 0);
		// Moving to day 1 before changing the month keeps the lenient Calendar from overflowing;
		// for example 31 January set to February would roll into March.
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		// A month change saved less than 30000 ms ago keeps the saved month. An update 10 s after
		// the change stays on it, while one 40 s after falls back to the current month.
		boolean startedFromAdjusterActivity = (Calendar.getInstance().getTimeInMillis() - WidgetPrefs.getMonthChangeTime(context, appWidgetId) < 30000);
		boolean fromPrevNextButtons = (prevMonthAction.equals(intent.getAction()) || nextMonthAction.equals(intent.getAction()) || (intent.hasExtra(monthExtra) && intent.hasExtra(yearExtra)));

		if (startedFromAdjusterActivity || fromPrevNextButtons) {
			int month = WidgetPrefs.getMonth(context, appWidgetId);
			calendar.set(Calendar.MONTH, month);

			int year = WidgetPrefs.getYear(context, appWidgetId);
			calendar.set(Calendar.YEAR, year);

			// Explicit extras win over the arrow actions; add(MONTH, -1) also rolls the year, so
			// January 2024 becomes December 2023.
			if (fromPrevNextButtons) {
				if (intent.hasExtra(monthExtra) && intent.hasExtra(yearExtra)) {
					int year2 = intent.getExtras().getInt(yearExtra);
					calendar.set(Calendar.YEAR, year2);
					int month2 = intent.getExtras().getInt(monthExtra);
					calendar.set(Calendar.MONTH, month2);
				}else if (prevMonthAction.equals(intent.getAction())){
					calendar.add(Calendar.MONTH, -1);
				}else if (nextMonthAction.equals(intent.getAction())){
					calendar.add(Calendar.MONTH, 1);
				}

				// Refreshing the timestamp lets updates arriving within the next 30 s keep the
				// month just chosen.
				WidgetPrefs.setMonthChangeTime(context, appWidgetId, Calendar.getInstance().getTimeInMillis());
			}
		}

		// The month is read back after normalisation and stored, then reused in the grid loop to
		// detect when the walk passes into the next month.
		int month2 = calendar.get(Calendar.MONTH);
		int year3 = calendar.get(Calendar.YEAR);

		WidgetPrefs.setMonth(context,appWidgetId,month2);
		WidgetPrefs.setYear(context,appWidgetId,year3);

		Paint borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(textColor);
		borderPaint.setStrokeWidth(UiUtils.dpToPx(3,context));
		float imageSize = UiUtils.dpToPx(48,context);

		Bitmap myprint2 = Bitmap.createBitmap((int)imageSize, (int)imageSize, Bitmap.Config.ARGB_4444);
		Canvas mycanvas2 = new Canvas(myprint2);
		// Insetting by the stroke width keeps the ring's outer edge inside the bitmap; at 48dp =
		// 96 px with a 6 px stroke, the rect runs from 6 to 90.
		RectF peRect = new RectF(borderPaint.getStrokeWidth(),borderPaint.getStrokeWidth(),imageSize - borderPaint.getStrokeWidth(),imageSize - borderPaint.getStrokeWidth());
		mycanvas2.drawArc(peRect, 0, 360, false, borderPaint);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bgColor);
		float myFloatSize = UiUtils.dpToPx(backgroundSize,context);

		Bitmap bmp = Bitmap.createBitmap((int)myFloatSize,(int)myFloatSize, Bitmap.Config.ARGB_4444);

		Canvas c = new Canvas(bmp);
		RectF rect = new RectF(0,0,myFloatSize,myFloatSize);
		c.drawRoundRect(rect, UiUtils.dpToPx(cornerRadius,context),UiUtils.dpToPx(cornerRadius,context), paint);

		Paint mypaint3 = new Paint();
		mypaint3.setAntiAlias(true);
		mypaint3.setColor(textColor);
		mypaint3.setStyle(Paint.Style.FILL_AND_STROKE);
		float myFloatSize2 = UiUtils.dpToPx(32,context);
		
		Bitmap bmpleft = Bitmap.createBitmap((int)myFloatSize2,(int)myFloatSize2, Bitmap.Config.ARGB_4444);
		Canvas mycanvasleft = new Canvas(bmpleft);		
		Path path = new Path();
		// Left arrow: the tip is at the left middle and the base is at 75% of the width; the right
		// arrow below mirrors it with the base at 25%.
		path.moveTo(0, myFloatSize2 * 0.5f );
		path.lineTo(myFloatSize2 * 0.75f, 0);
		path.lineTo(myFloatSize2 * 0.75f, myFloatSize2);
		path.close();
		mycanvasleft.drawPath(path, mypaint3);

		Bitmap bmpright = Bitmap.createBitmap((int)myFloatSize2,(int)myFloatSize2, Bitmap.Config.ARGB_4444);
		Canvas mycanvasright = new Canvas(bmpright);
		Path path2 = new Path();
		path2.moveTo(myFloatSize2, myFloatSize2 * 0.5f);
		path2.lineTo(myFloatSize2 * 0.25f, 0);
		path2.lineTo(myFloatSize2 * 0.25f, myFloatSize2);
		path2.close();
		mycanvasright.drawPath(path2, mypaint3);		
		
		// set images of remote views
		views.setImageViewBitmap(R.id.backgroundImage,bmp);
		views.setImageViewBitmap(R.id.leftButton,bmpleft);
		views.setImageViewBitmap(R.id.rightButton,bmpright);
		
		// set month text and text view
		views.setTextColor(R.id.monthText,textColor);
		// %tB formats the full month name in the default locale, and the year is appended after a
		// space.
		views.setTextViewText(R.id.monthText,UiUtils.styleText(String.format(Locale.getDefault(),"%tB",calendar) + " " + calendar.get(Calendar.YEAR),Typeface.BOLD));

		// set days of week row
		String[] dayNames = new DateFormatSymbols().getShortWeekdays();
		
		for (int i=0;i<7;i++){
			// Rotates from the first weekday; with firstWeekDay 2 (Monday), i=0 gives 2 and i=6
			// gives (1+6)%7+1 = 1, Sunday.
			int dayOfWeek = ((firstWeekDay-1) + i) % 7 + 1;

			// Header cells are found by resource name, dayText0 through dayText6, so the layout
			// must define those ids.
			int id = context.getResources().getIdentifier("dayText" + i,"id",
					context.getPackageName());
				
			views.setTextColor(id,textColor);
			views.setTextViewText(id,dayNames[dayOfWeek]);			
		}

		// set days
		ArrayList<PillDayEntry> monthPillEntries = PillDayEntry.getMonthEntries(context,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH));
		// This is the count of blank leading cells in row 0. A month starting Wednesday (4) with
		// Monday first gives 2; one starting Sunday (1) gives -1, which becomes 6.
		int dayNumber = calendar.get(Calendar.DAY_OF_WEEK) - firstWeekDay;
		
		if (dayNumber < 0){
			dayNumber += 7;
		}
		
		// 42 cells cover the longest case: 31 days plus 6 leading blanks is 37.
		for (int row=0;row<6;row++){
			for (int col=0;col<7;col++){
				int dayImgId = context.getResources().getIdentifier("dayImg" + row + col,
						"id", context.getPackageName());
				
				int todayImgId = context.getResources().getIdentifier("todayImg" + row + col,
						"id", context.getPackageName());
				
				int dayTxtId = context.getResources().getIdentifier("dayText" + row + col,
						"id", context.getPackageName());
				
				// calendar only advances on visible cells, so it stays on day 1 through the
				// leading blanks; once it passes the last day its month no longer equals month2,
				// and the trailing cells are hidden.
				boolean isVisible = (row > 0 || col >= dayNumber) && calendar.get(Calendar.MONTH) == month2;
				boolean isToday = isVisible && calendar.equals(today);
				
				views.setViewVisibility(dayImgId,isVisible ? View.VISIBLE :
					View.INVISIBLE);
				
				views.setViewVisibility(dayTxtId,isVisible ? View.VISIBLE :
					View.INVISIBLE);
				
				views.setViewVisibility(todayImgId,isToday ? View.VISIBLE :
					View.INVISIBLE);
				
				if (isVisible){
					PillTracker.PillStatus pillStatus = PillTracker.getPillStatus(context, calendar);
					// The entry list is indexed by day-of-month minus one, so it needs one entry
					// for each day of the shown month.
					boolean isPillOut = monthPillEntries.get(calendar.get(Calendar.DAY_OF_MONTH)-1).isTaken();
					boolean hasNotes = monthPillEntries.get(calendar.get(Calendar.DAY_OF_MONTH)-1).getNote() != null;
					
					// Order of choice: no pill gives the void image, a taken pill gives the out
					// image, a placebo gives the coloured image, and anything else gives the
					// normal in image.
					int pillImageId = pillStatus == PillTracker.PillStatus.NO_PILL ? R.drawable.pill_void :
						isPillOut ? R.drawable.pill_out : pillStatus == PillTracker.PillStatus.PLACEBO_PILL ? R.drawable.pill_in_colored_2 : R.drawable.pill_in;

					views.setImageViewResource(dayImgId,pillImageId);
					// The style flags combine 2 for today and 1 for a note; today with a note
					// passes 3.
					views.setTextViewText(dayTxtId,UiUtils.styleDayText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),(calendar.equals(today) ? 2 : 0) | (hasNotes ? 1 : 0),hasNotes));
					
					views.setTextColor(dayTxtId, (pillStatus == PillTracker.PillStatus.NO_PILL ? textColor : 
						(isPillOut ? Color.WHITE : Color.BLACK)));
					
					if (isToday){
						views.setImageViewBitmap(todayImgId, myprint2);
					}
					
					// Advancing only after a visible cell keeps calendar aligned with the grid
					// position.
					CalendarUtils.addDays(calendar, 1, 0);
				}
			}
		}
		
		// Attach an on-click listener to the previous month button
        Intent prevIntent = new Intent(context, CalendarAppWidgetProvider.class);
        prevIntent.setAction(prevMonthAction);
        prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
        // The request code is the widget id, giving each widget its own PendingIntent; their
        // different actions keep prev and next apart, since extras are not compared when matching.
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        views.setOnClickPendingIntent(R.id.leftButton, prevPendingIntent);

        // Attach an on-click listener to the next month button
        Intent nextIntent = new Intent(context, CalendarAppWidgetProvider.class);
        nextIntent.setAction(nextMonthAction);
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rightButton, nextPendingIntent);

        // On HONEYCOMB and above, tapping the month title opens the month picker for this widget
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent pickerIntent = new Intent(context,CalendarAppWidgetMonthPickerActivity.class);
            pickerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
            views.setOnClickPendingIntent(R.id.monthText,PendingIntent.getActivity(context,appWidgetId, pickerIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        }
        
		views.setOnClickPendingIntent(R.id.calRootLayout, PendingIntent.getActivity(context, appWidgetId, new Intent(), 0));
	}
	
	@Override
	protected void onHandleWork(Intent fromIntent) {
		Context context = getApplicationContext();
		Intent intent;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// WidgetPrefs is initialised before any of its reads below.
		WidgetPrefs.initialize(context);

		// An empty message means the normal calendar is shown. A missing companion package gives a
		// three-line message, and an inactive WidgetPrefs gives a single line.
		boolean widgetAvailable = PackageUtils.isPackageInstalled(context, "com.tallevel.pillreminderwidget");
		String notAvailableString = "";
		
		if (!widgetAvailable){
			notAvailableString = context.getString(R.string.widget_not_available_1).toUpperCase(Locale.getDefault()) + "\n" +
		    						context.getString(R.string.widget_not_available_2).toUpperCase(Locale.getDefault()) + "\n" +
		    						context.getString(R.string.widget_not_available_3).toUpperCase(Locale.getDefault());				
		}else if (!WidgetPrefs.isActive(context)){
			notAvailableString = context.getString(R.string.inactive).toUpperCase(Locale.getDefault());
		}
			
		// The intent must carry the id array; with no extras or no array this loop throws.
		for (int widgetId : fromIntent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {			
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calendar_widget);

			views.setTextViewText(R.id.notAvailableTextView,notAvailableString);

			// The loading state is pushed first so the progress bar shows while the calendar
			// builds; the same views object then receives the calendar, is set back to NORMAL and
			// is pushed again at the end of the loop.
			if (notAvailableString.equals("")){
		    	setLoadingState(WidgetStatus.UPDATING,views,context);
		        appWidgetManager.updateAppWidget(widgetId, views);

		        // run the widget updater
		        buildCalendar(context,views,widgetId,fromIntent);
		    	setLoadingState(WidgetStatus.NORMAL,views,context);
			}
	        
	        views.setViewVisibility(R.id.widgetLoading, View.GONE);
	        // Exactly one of the calendar layout and the message view ends up visible.
	        views.setViewVisibility(R.id.calRootLayout,notAvailableString.equals("") ? View.VISIBLE : View.GONE);
	        views.setViewVisibility(R.id.notAvailableTextView, !notAvailableString.equals("") ? View.VISIBLE : View.GONE);

	        // The tap opens the main screen when the package is installed and the purchase checker
	        // otherwise, flagged as coming from the widget.
	        if (widgetAvailable){
			    intent = new Intent(context, MainPagerActivity.class);
	        }else{
	        	intent = new Intent(context, AppWidgetsPurchasedCheckerActivity.class);
	        	intent.putExtra(AppWidgetsPurchasedCheckerActivity.EXTRA_FROM_WIDGET, true);
			}
			
			// Request code 0 and flags 0 give every widget the same PendingIntent for the same
			// target.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			// set start main activy action to relevant layout
			views.setOnClickPendingIntent(notAvailableString.equals("") ? R.id.monthDaysLayout : R.id.notAvailableTextView, pendingIntent);
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}
}
