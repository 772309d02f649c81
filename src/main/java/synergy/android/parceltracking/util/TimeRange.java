/*
 * Formats and tests notification hour ranges, where start 0 with end 24 means always and start 24
 * with end 0 means never. Hours run 0..24, and a start of 24 is clamped to 23.
 */
package synergy.android.parceltracking.util;

import android.content.Context;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.gui.HourOfDayFormatter;

public class TimeRange {
  public static String format(HourOfDayFormatter formatter, int startHour, int endHour) {
    Context context = formatter.getContext();

    if (isPlayAlways(startHour, endHour)) {
      return context.getString(R.string.settings_notification_always);
    }

    if (isPlayNever(startHour, endHour)) {
      return context.getString(R.string.settings_notification_never);
    }

    int minHour = Math.min(startHour, 23);
    int maxHour = Math.min(endHour, 23);

    // A single hour, or a range that runs to 24, reads as inclusive: 22..24 shows 22 to 23
    // inclusive.
    boolean inclusive = minHour == maxHour || endHour == 24;

    return context.getString(inclusive ? R.string.settings_notification_time_range_inclusive :
        R.string.settings_notification_time_range, formatter.format(minHour), formatter.format(maxHour));
  }

  private static boolean isPlayNever(int startHour, int endHour) {
    return (startHour == 24) && (endHour == 0);
  }

  private static boolean isPlayAlways(int startHour, int endHour) {
    return (startHour == 0) && (endHour == 24);
  }

  /**
   * hourOfDay must be 0..23; the end is exclusive unless it equals the start. Example: 22..6
   * admits 23 and 5 but not 6.
   */
  public static boolean isTimeBetween(int hourOfDay, int startOfRange, int endOfRange) {
    if (hourOfDay < 0 || hourOfDay > 23) {
      throw new IllegalArgumentException();
    }

    if (isPlayNever(startOfRange, endOfRange)) {
      return false;
    }

    if (isPlayAlways(startOfRange, endOfRange)) {
      return true;
    }

    // A start of 24 outside the never case acts as 23, so 24..6 wraps midnight like 23..6.
    startOfRange = Math.min(startOfRange, 23);

    if (startOfRange == endOfRange) {
      // If the range starts and ends at the same hour of the day then it is inclusive
      return hourOfDay == startOfRange;
    }

    boolean afterStart = startOfRange <= hourOfDay;
    boolean beforeEnd = hourOfDay < endOfRange;

    if (startOfRange < endOfRange) {
      // Range lies within one day, e.g. 06:00 .. 22:00
      return afterStart && beforeEnd;
    }

    // Range wraps around midnight, e.g. 22:00 .. 06:00
    return afterStart || beforeEnd;
  }
}
