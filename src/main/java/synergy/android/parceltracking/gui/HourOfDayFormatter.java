/*
 * Formats an hour of the day as a short label, in 24-hour or 12-hour style, depending on whether
 * the locale's short time pattern contains an AM/PM marker.
 */
package synergy.android.parceltracking.gui;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class HourOfDayFormatter {
    private final boolean useAmPm;
    private final Context context;

    public HourOfDayFormatter(Context context) {
        this.context = context;
        Locale locale = context.getResources().getConfiguration().locale;
        DateFormat timeInstance = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        // Only a SimpleDateFormat exposes its pattern, and "a" is its AM/PM letter; any other
        // DateFormat is treated as 24-hour.
        if (timeInstance instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) timeInstance).toPattern();
            useAmPm = pattern.contains("a");
        } else {
            useAmPm = false;
        }
    }

    public CharSequence format(int hour) {
        // Values above 23 clamp to 23, while negative values are not clamped. Examples: in 24-hour
        // style 7 gives " 7"; in 12-hour style 13 gives " 1 PM" and 0 gives "12 AM".
        hour = Math.min(hour, 23);
        if (!useAmPm) {
            return String.format("%2d", hour);
        } else {
            String format = (hour < 12) ? "%2d AM" : "%2d PM";
            // 0 and 12 are shown as 12 on a 12-hour clock
            hour = (hour % 12 == 0) ? 12 : hour % 12;
            return String.format(format, hour);
        }
    }

    public Context getContext() {
        return context;
    }
}
