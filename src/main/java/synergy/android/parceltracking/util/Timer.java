/*
 * Measures named timings in static maps shared by all callers: start stores a timestamp, and stop
 * removes it, adds the elapsed milliseconds to a running total and increments a call count.
 */
package synergy.android.parceltracking.util;

import java.util.HashMap;
import java.util.Map;

public class Timer {
  private static Map<String, Long> starts = new HashMap<String, Long>();
  private static Map<String, Long> totals = new HashMap<String, Long>();
  private static Map<String, Integer> counts = new HashMap<String, Integer>();

  public static void start(String measure) {
    starts.put(measure, System.currentTimeMillis());
  }

  public static long stop(String measure) {
    // Calling stop without a matching start unboxes null and throws NullPointerException.
    long length = System.currentTimeMillis() - starts.remove(measure);
    Long total = totals.get(measure);
    totals.put(measure, total != null ? total + length : length);
    Integer count = counts.get(measure);
    counts.put(measure, count != null ? count + 1 : 1);
    return length;
  }

  /**
   * A measure never stopped has no total, so unboxing throws NullPointerException.
   */
  public static long getMillis(String measure) {
    return totals.get(measure);
  }

  public static int getCount(String measure) {
    return counts.get(measure);
  }
}
