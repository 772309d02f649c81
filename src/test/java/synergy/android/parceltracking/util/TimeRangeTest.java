/*
 * Checks TimeRange's two uses of an hour range given as a start and an end hour from 0 to 24. One
 * words the range for display through HourOfDayFormatter, the other tests whether an hour falls
 * inside it. Robolectric supplies the application context, and with the de qualifier a
 * configuration whose formatter shows 24-hour times.
 */
package synergy.android.parceltracking.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import synergy.android.parceltracking.gui.HourOfDayFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimeRangeTest {

    /**
     * Formats through a formatter built on the current test configuration, so the locale qualifier
     * changes the wording.
     */
    private static String format(int start, int end) {
        return TimeRange.format(new HourOfDayFormatter(RuntimeEnvironment.getApplication()), start, end);
    }

    /** The wording: always, never, a plain range, and inclusive for a single hour or a range to 24. */
    @Test
    public void format() {
        assertEquals("Always", format(0, 24));
        assertEquals("Never", format(24, 0));
        // Single-digit hours are padded to two characters, hence the double space before 6.
        assertEquals("From 10 PM to  6 AM", format(22, 6));
        // An end of 24 is shown as the last hour, 11 PM, followed by "inclusive".
        assertEquals("From  8 PM to 11 PM inclusive", format(20, 24));
        // Equal start and end mean that single hour.
        assertEquals("From  5 AM to  5 AM inclusive", format(5, 5));
    }

    /** The same wording on a 24-hour clock. */
    @Test
    @Config(qualifiers = "de")
    public void format24Hours() {
        assertEquals("From 22 to  6", format(22, 6));
        assertEquals("From 20 to 23 inclusive", format(20, 24));
    }

    /** Start inclusive, end exclusive, wrapping midnight; a single hour, always and never. */
    @Test
    public void isTimeBetween() {
        // From 6 to 22, the start hour is inside the range and the end hour is not.
        assertTrue(TimeRange.isTimeBetween(6, 6, 22));
        assertFalse(TimeRange.isTimeBetween(22, 6, 22));
        // 22 to 6 wraps past midnight: 23 and 5 are inside, while 6 and 12 are not.
        assertTrue(TimeRange.isTimeBetween(23, 22, 6));
        assertTrue(TimeRange.isTimeBetween(5, 22, 6));
        assertFalse(TimeRange.isTimeBetween(6, 22, 6));
        assertFalse(TimeRange.isTimeBetween(12, 22, 6));
        // Equal bounds contain only that hour.
        assertTrue(TimeRange.isTimeBetween(5, 5, 5));
        assertFalse(TimeRange.isTimeBetween(6, 5, 5));
        // 0 to 24 contains every hour, and 24 to 0 contains none.
        assertTrue(TimeRange.isTimeBetween(3, 0, 24));
        assertFalse(TimeRange.isTimeBetween(3, 24, 0));
    }
}
