/*
 * Shows a one-month pill calendar in a borderless dialog. onCreate inflates the layout and caches
 * its views, and onStart loads the current month through loadMonth. loadMonth builds the
 * theme-colored paints, switches the header to its loading state and starts a MonthRenderTask.
 * That task, a MonthLoadTask subclass, reads the month's notes and per-day pill types off the UI
 * thread, then fills the grid and wires the navigation listeners, each of which calls loadMonth
 * again. The month and year fields record the last requested month so an edit can reload it.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallevel.pillreminder.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.alarms.PillDates;
import app.alarms.ThemeUtils;
import app.data.Note;
import ui.fragments.DismissibleDialog;
import app.util.DateTimeUtil;
import app.util.DialogUtil;

public class CalendarDialog extends DismissibleDialog {

    protected View rootView;
    protected LinearLayout widgetLayout;
    protected LinearLayout initialLoadingBar;
    protected FrameLayout calendarRootLayout;
    protected LinearLayout calendarContentLayout;

    protected ImageButton previousButton;
    protected ImageButton nextButton;
    protected TextView monthText;
    protected LinearLayout loadingIndicator;
    /**
     * These bitmaps are drawn by MonthRenderTask in the background and applied to the views when
     * it finishes.
     */
    protected Bitmap todayMarkBitmap;
    protected Bitmap previousArrowBitmap;
    protected Bitmap nextArrowBitmap;

    /**
     * Set by loadMonth; EditPillDoneHandler reads them to redraw the same month after a day is
     * edited.
     */
    protected int month, year;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity());

        // Window features must be requested before content is added, so this call has to come
        // before setContentView.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // rootView comes from onCreate, which the fragment runs before onCreateDialog.
        d.setContentView(rootView);
        // A transparent window background leaves the layout's own background, tinted later by
        // MonthRenderTask, as the only visible frame.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // rootView is built here so onCreateDialog can hand it to the dialog. It is inflated with no parent,
        // so the root's layout params are not applied.
        rootView = inflater.inflate(R.layout.dialog_fragment_calendar, null);

        widgetLayout = rootView.findViewById(R.id.calWidgetLayout);
        initialLoadingBar = rootView.findViewById(R.id.initialLoadingProgressBar);
        calendarRootLayout = rootView.findViewById(R.id.calRootLayout);
        calendarContentLayout = rootView.findViewById(R.id.calContentLayout);
        monthText = rootView.findViewById(R.id.monthText);
        previousButton = rootView.findViewById(R.id.leftButton);
        nextButton = rootView.findViewById(R.id.rightButton);
        loadingIndicator = rootView.findViewById(R.id.loadingProgressBar);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every onStart call starts again at the current month, so earlier navigation is not kept.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        loadMonth(year, month);
    }

    /**
     * month is 0-based, as Calendar.MONTH uses it.
     */
    protected void loadMonth(int year, int month) {
        this.year = year;
        this.month = month;

        // Calendar resolves set fields lazily, so setting DAY_OF_MONTH to 1 before any read keeps
        // a current day such as the 31st from rolling into the next month when the target month is
        // shorter.
        Calendar firstDay = DateTimeUtil.todayAt(0, 0);
        firstDay.set(Calendar.YEAR, year);
        firstDay.set(Calendar.MONTH, month);
        firstDay.set(Calendar.DAY_OF_MONTH, 1);

        // The render task keeps this copy so it can stop filling grid cells once firstDay steps
        // past this month.
        final int displayedMonth = month;

        int color = ThemeUtils.resolveColor(getActivity(), R.attr.colorPillPackElements);

        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(color);
        // The 3 dp stroke draws today's ring; the fill paint draws the arrow triangles.
        strokePaint.setStrokeWidth(DialogUtil.dpToPx(3, getActivity()));

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The header shows the spinner until MonthRenderTask.onPostExecute or onCancelled restores
        // NORMAL.
        setLoadState(LoadState.UPDATING);

        new MonthRenderTask(this, year, month, strokePaint, fillPaint, color, firstDay, displayedMonth).execute();
    }

    enum LoadState { UPDATING, NORMAL }

    /**
     * INVISIBLE keeps the arrows' space in the header while they are hidden; the month text and
     * spinner swap with GONE, so only one of them takes space.
     */
    final void setLoadState(LoadState state) {
        previousButton.setVisibility(state == LoadState.NORMAL ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(state == LoadState.NORMAL ? View.VISIBLE : View.INVISIBLE);
        loadingIndicator.setVisibility(state == LoadState.UPDATING ? View.VISIBLE : View.GONE);
        monthText.setVisibility(state == LoadState.UPDATING ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the data that MonthRenderTask indexes by day of month minus one: one PillType per day
     * and the month's notes.
     */
    class MonthLoadTask extends AsyncTask<Void, Void, Void> {
        protected Calendar calendar;
        protected ArrayList<PillDates.PillType> dayStatuses;
        protected ArrayList<Note> dayInfos;

        /**
         * The calendar keeps the current time of day; only year, month and day 1 are set, resolved
         * lazily as in loadMonth.
         */
        public MonthLoadTask(int year, int month) {
            calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            dayStatuses = new ArrayList<>();
            dayInfos = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            dayInfos = Note.getForMonth(getActivity(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            // getActualMaximum gives the real month length, e.g. 29 for February in a leap year,
            // so dayStatuses gets exactly one entry per day, with day 1 at index 0.
            int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 1; i <= daysInMonth; i++) {
                dayStatuses.add(PillDates.getPillTypeForDate(getActivity(), calendar));
                // Steps the calendar to the next day, so it ends on the first of the following
                // month when the loop finishes.
                DateTimeUtil.addDaysAtHour(calendar, 1, 0);
            }
            return null;
        }
    }
}
