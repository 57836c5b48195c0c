/*
 * Tests DateTimeUtil's day arithmetic across a daylight saving change, and TimePreference's
 * parsing and formatting of times. The zone test changes the JVM default time zone. restoreZone
 * puts back the zone captured when the instance was built, so later tests see the usual default.
 */
package app.util;

import com.tallevel.pillreminder.preferences.ui.TimePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void daysAreCountedAndAddedAsCalendarDaysAcrossDaylightSaving() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        // Clocks move forward in the night to 2024-03-31.
        Calendar before = DateTimeUtil.dateAt(2024, Calendar.MARCH, 30, 23, 30);
        Calendar after = DateTimeUtil.dateAt(2024, Calendar.APRIL, 1, 0, 15);
        // Only about 23 hours 45 minutes pass, yet the result is 2, so daysBetween counts calendar
        // days rather than 24-hour blocks.
        assertEquals(2, DateTimeUtil.daysBetween(before.getTime(), after.getTime()));

        // One day forward at hour 21 keeps the minute of 30 from the starting time.
        DateTimeUtil.addDaysAtHour(before, 1, 21);
        assertEquals(31, before.get(Calendar.DATE));
        assertEquals(21, before.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, before.get(Calendar.MINUTE));

        // Stepping back 31 days must land on the 29th of February, a day that exists only in leap
        // years.
        DateTimeUtil.addDaysAtHour(before, -31, 0);
        assertEquals(Calendar.FEBRUARY, before.get(Calendar.MONTH));
        assertEquals(29, before.get(Calendar.DATE));
    }

    @Test
    public void timesAreParsedAndStoredAsHourColonMinute() throws ParseException {
        TimePreference.TimeOfDay time = TimePreference.parseTime("7:05");
        assertEquals(7, time.getHour());
        assertEquals(5, time.getMinute());
        // toString pads the hour to two digits, the stored form.
        assertEquals("07:05", time.toString());
        assertEquals(7, time.toCalendar().get(Calendar.HOUR_OF_DAY));

        // A missing colon, non-digits and null must each raise ParseException; any other exception
        // type would fail the test.
        for (String bad : new String[]{"7", "ab:cd", null}) {
            try {
                TimePreference.parseTime(bad);
                fail("parsed " + bad);
            } catch (ParseException expected) {
            }
        }
    }
}
