/*
 * Tests the English wording of LastCheckedFormatter and HourOfDayFormatter. The last-checked cases
 * use fixed offsets from the current time, and the hour cases use hours of the day.
 */
package synergy.android.parceltracking.gui;

import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.model.ParcelCheckTime;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    /** "Ago" wordings: unknown, just now up to 3 minutes, then floored minutes, hours and days. */
    @Test
    public void lastChecked() {
        LastCheckedFormatter f = new LastCheckedFormatter.Builder(RuntimeEnvironment.getApplication())
                .setJustResId(R.string.checked_just)
                .setUnknownResId(R.string.checked_unknown)
                .setTimeAgoResId(R.string.checked_X_ago)
                .build();
        // The DateUtils constants are in milliseconds, matching System.currentTimeMillis.
        long second = DateUtils.SECOND_IN_MILLIS, minute = DateUtils.MINUTE_IN_MILLIS,
                hour = DateUtils.HOUR_IN_MILLIS, day = DateUtils.DAY_IN_MILLIS;
        long now = System.currentTimeMillis();
        assertEquals("Not checked yet", f.format(ParcelCheckTime.UNKNOWN));
        // 2 minutes 50 seconds ago is still inside the just-now window; 3 minutes 1 second is past
        // it.
        assertEquals("Checked just now", f.format(now - 3 * minute + 10 * second));
        assertEquals("Checked 3 minutes ago", f.format(now - 3 * minute - second));
        // 59 minutes 50 seconds floors to 59 minutes, and 90 minutes floors to 1 hour.
        assertEquals("Checked 59 minutes ago", f.format(now - hour + 10 * second));
        assertEquals("Checked 1 hour ago", f.format(now - 90 * minute));
        // 23 hours 59 minutes 50 seconds stays in hours; one second past a day switches to days.
        assertEquals("Checked 23 hours ago", f.format(now - day + 10 * second));
        assertEquals("Checked 1 day ago", f.format(now - day - second));
        assertEquals("Checked 2 days ago", f.format(now - 2 * day - second));
    }

    /** Hours on a 12-hour clock: 0 is 12 AM, 12 is 12 PM, above 23 clamped. */
    @Test
    public void hourOfDay() {
        HourOfDayFormatter f = new HourOfDayFormatter(RuntimeEnvironment.getApplication());
        assertEquals("12 AM", f.format(0).toString());
        assertEquals("12 PM", f.format(12).toString());
        // Single-digit hours are padded with a space to two characters.
        assertEquals(" 9 AM", f.format(9).toString());
        // 24 is out of range and shows as 23, which is 11 PM.
        assertEquals("11 PM", f.format(24).toString());
    }
}
