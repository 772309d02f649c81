package synergy.android.parceltracking.util;

public class Threads {
  /**
   * Sleeps without a checked exception. An interrupt ends the sleep early and is kept in the
   * thread's interrupt flag.
   */
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private Threads() {}
}
