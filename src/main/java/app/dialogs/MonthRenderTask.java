/*
 * Extends the month load with the drawing work. In the background it loads the month's data, then
 * draws the today ring and the two arrow bitmaps into CalendarDialog's fields; on the UI thread it
 * styles the dialog, labels the weekday header from a first-day-of-week preference and fills a 6
 * by 7 grid of day cells. firstDay moves forward one day for each filled cell and ends on the
 * first day of the next month, which NextMonthListener and PrevMonthListener rely on.
 */
package app.dialogs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallevel.pillreminder.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import app.alarms.PillDates;
import app.alarms.ThemeUtils;
import app.prefs.PrefUtil;
import app.util.DateTimeUtil;
import app.util.DialogUtil;

class MonthRenderTask extends CalendarDialog.MonthLoadTask {
    final Paint strokePaint;
    final Paint fillPaint;
    final int color;
    /**
     * Shared and mutable: onPostExecute advances it and PrevMonthListener moves it back two
     * months.
     */
    final Calendar firstDay;
    final int displayedMonth;

    final CalendarDialog calendarDialog;

    MonthRenderTask(CalendarDialog calendarDialog, int year, int month, Paint strokePaint, Paint fillPaint, int color, Calendar firstDay, int displayedMonth) {
        // Qualified superclass constructor call: MonthLoadTask is an inner class of
        // CalendarDialog, so it needs an enclosing instance.
        calendarDialog.super(year, month);

        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
        this.color = color;

        this.firstDay = firstDay;

        this.displayedMonth = displayedMonth;

        this.calendarDialog = calendarDialog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Fills dayStatuses and dayInfos before any drawing.
        super.doInBackground(voids);

        //Pre-render
        float dimen = DialogUtil.dpToPx(48, calendarDialog.getActivity());
        // The ring's oval is inset by the stroke width on every side, so the stroke, which is
        // centered on the oval's edge, stays inside the bitmap.
        calendarDialog.todayMarkBitmap = Bitmap.createBitmap((int)dimen, (int)dimen, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(calendarDialog.todayMarkBitmap);
        c.drawArc(new RectF(strokePaint.getStrokeWidth(), strokePaint.getStrokeWidth(), dimen - strokePaint.getStrokeWidth(), dimen - strokePaint.getStrokeWidth()), 0, 360, false, strokePaint);

        //Prev. arrow button
        dimen = DialogUtil.dpToPx(32, calendarDialog.getActivity());
        // The left arrow is a triangle with its tip at the middle of the left edge and its base at
        // three quarters of the width; a 64 px bitmap gives tip (0, 32) and base x = 48.
        calendarDialog.previousArrowBitmap = Bitmap.createBitmap((int)dimen, (int)dimen, Bitmap.Config.ARGB_4444);
        c = new Canvas(calendarDialog.previousArrowBitmap);

        Path p = new Path();
        p.moveTo(0, dimen * 0.5f);
        p.lineTo(dimen * 0.75f, 0);
        p.lineTo(dimen * 0.75f, dimen);
        p.close();

        c.drawPath(p, fillPaint);

        //Next arrow button
        calendarDialog.nextArrowBitmap = Bitmap.createBitmap((int)dimen, (int)dimen, Bitmap.Config.ARGB_4444);
        c = new Canvas(calendarDialog.nextArrowBitmap);

        // Mirror image of the left arrow: the tip sits on the right edge and the base at a quarter
        // of the width.
        p = new Path();
        p.moveTo(dimen, dimen * 0.5f);
        p.lineTo(dimen * 0.25f, 0);
        p.lineTo(dimen * 0.25f, dimen);
        p.close();

        c.drawPath(p, fillPaint);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Restores the arrows and month text that loadMonth hid.
        calendarDialog.setLoadState(CalendarDialog.LoadState.NORMAL);

        // The first-load placeholders are removed and the calendar frame revealed; later loads set
        // the same values again.
        calendarDialog.widgetLayout.setBackgroundColor(Color.TRANSPARENT);
        calendarDialog.initialLoadingBar.setVisibility(View.GONE);
        calendarDialog.calendarRootLayout.setVisibility(View.VISIBLE);
        calendarDialog.calendarRootLayout.setPadding(
                (int) DialogUtil.dpToPx(10, calendarDialog.getActivity()),
                (int) DialogUtil.dpToPx(5, calendarDialog.getActivity()),
                (int) DialogUtil.dpToPx(10, calendarDialog.getActivity()),
                (int) DialogUtil.dpToPx(5, calendarDialog.getActivity()));

        calendarDialog.calendarContentLayout.setPadding(
                (int) DialogUtil.dpToPx(10, calendarDialog.getActivity()),
                (int) DialogUtil.dpToPx(10, calendarDialog.getActivity()),
                (int) DialogUtil.dpToPx(10, calendarDialog.getActivity()),
                (int) DialogUtil.dpToPx(10, calendarDialog.getActivity()));

        // Midnight today from the same helper that loadMonth uses, so Calendar.equals against
        // firstDay, which compares the full calendar state, can match.
        Calendar today = DateTimeUtil.todayAt(0, 0);
        // The preference holds a Calendar day constant and defaults to Sunday. A non-numeric
        // value makes parseInt throw.
        int firstDayOfWeek = Integer.parseInt(PrefUtil.getString(calendarDialog.getActivity(), "calFirstWeekDay", String.valueOf(Calendar.SUNDAY)));

        // Tints the frame's background drawable with the pack color; SRC_ATOP keeps the drawable's
        // own shape.
        calendarDialog.calendarRootLayout.getBackground().setColorFilter(ThemeUtils.resolveColor(calendarDialog.getActivity(), R.attr.colorPillPack), PorterDuff.Mode.SRC_ATOP);
        calendarDialog.previousButton.setImageBitmap(calendarDialog.previousArrowBitmap);
        calendarDialog.nextButton.setImageBitmap(calendarDialog.nextArrowBitmap);

        calendarDialog.monthText.setTextColor(color);
        // %tB formats the full month name in the default locale, and the year follows it.
        calendarDialog.monthText.setText(DialogUtil.styleTextNoUnderline(String.format(Locale.getDefault(), "%tB", firstDay) + " " + firstDay.get(Calendar.YEAR), Typeface.BOLD));

        // getShortWeekdays is indexed by the Calendar day constants, SUNDAY = 1 through SATURDAY =
        // 7.
        String[] symbols = new DateFormatSymbols().getShortWeekdays();

        for (int i = 0; i < 7; i++) {
            // Rotates the 1–7 constants to start at the chosen day: with Monday (2), column 0
            // shows 2 and column 6 shows ((1 + 6) % 7) + 1 = 1, Sunday.
            int displayedDay = ((firstDayOfWeek - 1 + i) % 7) + 1;

            // Header views are found at run time by the names dayText0 through dayText6.
            int resId = calendarDialog.getResources().getIdentifier("dayText" + i, "id", calendarDialog.getActivity().getPackageName());
            ((TextView)calendarDialog.rootView.findViewById(resId)).setTextColor(color);
            ((TextView)calendarDialog.rootView.findViewById(resId)).setText(symbols[displayedDay]);
        }

        //Add month days
        int skipDays = firstDay.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
        // The number of blank leading cells is the weekday of the 1st minus the first day of the
        // week, wrapped; the 1st on a Sunday (1) with Monday (2) first gives -1 + 7 = 6.
        if (skipDays < 0) skipDays += 7;

        int imgResId, txtResId;
        // Six rows always cover a month: at most 6 leading blanks plus 31 days is 37 of the 42
        // cells.
        for (int week = 0; week < 6; week++) {
            for (int day = 0; day < 7; day++) {
                // Cell ids are the prefixes dayImg, todayImg and dayText followed by row and
                // column, so dayImg25 is row 2, column 5.
                imgResId = calendarDialog.getResources().getIdentifier("dayImg" + week + day, "id", calendarDialog.getActivity().getPackageName());
                int todayResId = calendarDialog.getResources().getIdentifier("todayImg" + week + day, "id", calendarDialog.getActivity().getPackageName());
                txtResId = calendarDialog.getResources().getIdentifier("dayText" + week + day, "id", calendarDialog.getActivity().getPackageName());

                // A cell is filled once past the leading blanks of row 0, and only while firstDay
                // is still in the displayed month. After the last day firstDay sits in the next
                // month, so every later cell is hidden.
                boolean display = (week > 0 || day >= skipDays) && firstDay.get(Calendar.MONTH) == displayedMonth;
                boolean displayToday = display && firstDay.equals(today);

                ((ImageView)calendarDialog.rootView.findViewById(imgResId)).setVisibility(display ? View.VISIBLE : View.INVISIBLE);
                ((TextView)calendarDialog.rootView.findViewById(txtResId)).setVisibility(display ? View.VISIBLE : View.INVISIBLE);
                ((ImageView)calendarDialog.rootView.findViewById(todayResId)).setVisibility(displayToday ? View.VISIBLE : View.INVISIBLE);
                if (display) {
                    // Day of month minus one indexes the per-day lists, with day 1 at index 0.
                    PillDates.PillType pillStatus = dayStatuses.get(firstDay.get(Calendar.DAY_OF_MONTH) - 1);
                    boolean isTaken = dayInfos.get(firstDay.get(Calendar.DAY_OF_MONTH) - 1).isTaken();
                    // A note makes the number bold and today makes it italic. The icon is
                    // pill_void for NO_PILL, else pill_out if taken, else pill_in_colored_2 for
                    // PLACEBO_PILL, else pill_in. The text is white on a taken pill, the theme
                    // color on NO_PILL days and black otherwise.
                    boolean hasNote = dayInfos.get(firstDay.get(Calendar.DAY_OF_MONTH) - 1).getNote() != null;

                    ((ImageView)calendarDialog.rootView.findViewById(imgResId)).setImageResource(pillStatus == PillDates.PillType.NO_PILL ? R.drawable.pill_void : (isTaken ? R.drawable.pill_out : (pillStatus == PillDates.PillType.PLACEBO_PILL ? R.drawable.pill_in_colored_2 : R.drawable.pill_in)));

                    ((TextView)calendarDialog.rootView.findViewById(txtResId)).setText(DialogUtil.styleText(String.valueOf(firstDay.get(Calendar.DAY_OF_MONTH)), (firstDay.equals(today) ? Typeface.ITALIC : Typeface.NORMAL) | (hasNote ? Typeface.BOLD : Typeface.NORMAL), hasNote));
                    ((TextView)calendarDialog.rootView.findViewById(txtResId)).setTextColor(pillStatus != PillDates.PillType.NO_PILL && isTaken ? Color.WHITE : (pillStatus == PillDates.PillType.NO_PILL ? color : Color.BLACK));

                    if (displayToday) {
                        ((ImageView)calendarDialog.rootView.findViewById(todayResId)).setImageBitmap(calendarDialog.todayMarkBitmap);
                    }

                    // Cloned because firstDay is advanced right after; sharing it would leave
                    // every listener on the same final date.
                    final Calendar dayCalendar = (Calendar)firstDay.clone();

                    ((ImageView)calendarDialog.rootView.findViewById(imgResId)).setOnClickListener(new DayClickListener(this, dayCalendar));

                    // Advances only for filled cells, so the hidden leading cells do not use up
                    // days.
                    DateTimeUtil.addDaysAtHour(firstDay, 1, 0);
                }
            }
        }

        // Rebound after each render so the listeners use this task's firstDay.
        calendarDialog.previousButton.setOnClickListener(new PrevMonthListener(this));
        calendarDialog.nextButton.setOnClickListener(new NextMonthListener(this));
        calendarDialog.monthText.setOnClickListener(new MonthPickerClickListener(this));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Restores the header after a cancel, since onPostExecute does not run then.
        calendarDialog.setLoadState(CalendarDialog.LoadState.NORMAL);
    }
}
