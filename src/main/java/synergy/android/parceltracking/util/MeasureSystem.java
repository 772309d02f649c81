package synergy.android.parceltracking.util;

import java.util.Locale;

public class MeasureSystem {
  private static final double POUNDS_IN_KILO = 2.20462262185;

  /**
   * Only the United States, Liberia and Myanmar use imperial units.
   */
  public static boolean isImperial(Locale locale) {
    String country = locale.getCountry();
    return "US".equals(country) || "LR".equals(country) || "MM".equals(country);
  }

  public static double kiloToPounds(double kilo) {
    return kilo * POUNDS_IN_KILO;
  }

  private MeasureSystem() {}
}
