/*
 * Tests the month grid dialog of CalendarActivity: the pill image for each day, the today marker
 * and the weekday header, moving between months only once the widgets add-on package is installed,
 * and opening the day editor from a cell. Grid views are found by generated resource ids made of a
 * name, a row and a column, e.g. "dayImg05". Each action is followed by settle() before the views
 * are read.
 */
package com.tallevel.pillreminder.activities;

import static testsupport.Background.settle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.*;
import androidx.fragment.app.DialogFragment;

import com.tallevel.pillreminder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.text.DateFormatSymbols;
import java.util.*;

import app.data.Note;
import app.prefs.*;
import app.util.DateTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Today's midnight, year and month are fixed when the test instance is created, and every day
     * lookup uses them.
     */
    private final Calendar today = DateTimeUtil.todayAt(0, 0);
    private final int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH);
    private AppCompatActivity activity;

    /**
     * Returns the Dialog of the DialogFragment with this tag; a missing fragment throws a
     * NullPointerException.
     */
    private Dialog dialog(String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    // A grid cell by index, or by -day for a day of this month with Monday first.
    private View cell(String name, int index) {
        if (index < 0) {
            // The offset is (DAY_OF_WEEK + 5) % 7, which gives 0 for Monday and 6 for Sunday;
            // adding day - 1 gives the cell. For example, a month that begins on Wednesday (4) has
            // offset 2, so day 4 is cell 5, that is row 0, column 5.
            index = (DateTimeUtil.dateAt(year, month, 1, 0, 0).get(Calendar.DAY_OF_WEEK) + 5) % 7 - index - 1;
        }
        // The id is the name followed by row index / 7 and column index % 7; getIdentifier returns
        // 0 for an unknown name, and then this returns null.
        return dialog("dialog").findViewById(ctx.getResources().getIdentifier(name + index / 7 + index % 7, "id", ctx.getPackageName()));
    }

    private int image(int day) {
        // Gives the drawable resource the day's ImageView was built from.
        return shadowOf(((ImageView) cell("dayImg", -day)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) throws Exception {
        dialog("dialog").findViewById(id).performClick();
        settle();
    }

    private String title(int monthsAhead) {
        String shown = ((TextView) dialog("dialog").findViewById(R.id.monthText)).getText().toString();
        Calendar first = DateTimeUtil.dateAt(year, month + monthsAhead, 1, 0, 0);
        // "%tB %<tY" gives the full month name and the year, e.g. "March 2025", in the default
        // locale.
        assertEquals(String.format(Locale.getDefault(), "%tB %<tY", first), shown);
        return shown;
    }

    @Test
    public void monthGridShowsPillDaysAndNavigatesWithTheWidgetsAddOn() throws Exception {
        ReminderPrefs.upgradePreferences(ctx);
        // Weeks start on Monday, which is what cell() assumes for negative indexes.
        PrefUtil.putString(ctx, "calFirstWeekDay", String.valueOf(Calendar.MONDAY));
        // The pack starts on the 3rd of this month, and the 5th is marked taken.
        PrefUtil.putString(ctx, "startDate", String.format(Locale.US, "%tY-%<tm-03", today));
        Note.setTaken(ctx, DateTimeUtil.dateAt(year, month, 5, 0, 0), true);
        activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        settle();

        title(0);
        assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.MONDAY], ((TextView) dialog("dialog").findViewById(R.id.dayText0)).getText().toString());
        // Counting the 3rd as day 1, day 2 lies before the pack, the 3rd is its untaken first day,
        // the 5th is taken, and the 24th is pack day 22.
        assertArrayEquals(new int[]{R.drawable.pill_void, R.drawable.pill_in, R.drawable.pill_out, R.drawable.pill_in_colored_2}, new int[]{image(2), image(3), image(5), image(24)});
        int shown = 0;
        // The grid has 42 cells, 6 rows of 7, and only the days that exist in the month are
        // visible.
        for (int i = 0; i < 42; i++) {
            shown += cell("dayImg", i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), shown);
        assertEquals(View.VISIBLE, cell("todayImg", -today.get(Calendar.DAY_OF_MONTH)).getVisibility());
        // today % 28 + 1 is always a day from 1 to 28 other than today (28 gives 1, 31 gives 4),
        // so it exists in every month and must not show the marker.
        assertEquals(View.INVISIBLE, cell("todayImg", -(today.get(Calendar.DAY_OF_MONTH) % 28 + 1)).getVisibility());

        // Without the widgets add-on, the arrows and the title offer it and stay on the month.
        for (int id : new int[]{R.id.leftButton, R.id.rightButton, R.id.monthText}) {
            click(id);
            Dialog offer = ShadowDialog.getLatestDialog();
            // The offer's title is the install string followed by the add-on name in quotes.
            assertEquals(ctx.getString(R.string.install) + " \"" + ctx.getString(R.string.store_item_widgets) + "\"", ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            offer.dismiss();
            title(0);
        }

        // A tap on a day opens the editor; a save redraws the month.
        cell("dayImg", -4).performClick();
        settle();
        // The editor gets the tapped day as its "date" argument, the millis of that day's
        // midnight.
        assertEquals(DateTimeUtil.dateAt(year, month, 4, 0, 0).getTimeInMillis(), activity.getSupportFragmentManager().findFragmentByTag("pillEdit").getArguments().getLong("date"));
        AlertDialog editor = (AlertDialog) dialog("pillEdit");
        editor.findViewById(R.id.pillTakenCheckBox).setPressed(true);
        editor.findViewById(R.id.pillTakenCheckBox).performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // After the save, day 4 is drawn as a taken day, which shows the month was redrawn.
        assertEquals(R.drawable.pill_out, image(4));

        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "com.tallevel.pillreminderwidget";
        // Installing a package with this name makes the arrows and the title move through months
        // instead of showing the offer.
        shadowOf(ctx.getPackageManager()).installPackage(addOn);
        click(R.id.rightButton);
        title(1);
        click(R.id.leftButton);
        click(R.id.leftButton);
        // One step right and two steps left land on the month before this one.
        title(-1);
        click(R.id.monthText);
        AlertDialog picker = (AlertDialog) dialog("monthPicker");
        ((NumberPicker) picker.findViewById(R.id.monthNumberPicker)).setValue(Calendar.JANUARY);
        ((NumberPicker) picker.findViewById(R.id.yearNumberPicker)).setValue(year + 1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // January of next year is 12 - month months ahead; for example, from March (2) that is 10.
        title(12 - month);
    }
}
