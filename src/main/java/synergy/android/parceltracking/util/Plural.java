package synergy.android.parceltracking.util;

import android.content.res.Resources;

public class Plural {
  private final Resources resources;

  public Plural(Resources resources) {
    this.resources = resources;
  }

  /**
   * quantity picks the plural form; args fill in its format.
   */
  public String format(int pluralsId, int quantity, Object... args) {
    return resources.getQuantityString(pluralsId, quantity, args);
  }
}
