/*
 * Durations in milliseconds, each derived from the previous unit.
 */
package synergy.android.parceltracking.util;

public interface MillisecondsIn {
  long SECOND = 1000L;
  long MINUTE = 60L * SECOND;
  long HOUR = 60L * MINUTE;
  long DAY = 24L * HOUR;
  long WEEK = 7L * DAY;
}
