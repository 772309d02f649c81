package synergy.android.parceltracking.util;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {
  /**
   * Runs the action at once if the view is already laid out, else once after its next layout.
   */
  public static void doWhenMeasured(View view, final Runnable action) {
    if (ViewCompat.isLaidOut(view)) {
      action.run();
    } else {
      view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
          v.removeOnLayoutChangeListener(this);
          action.run();
        }
      });
    }
  }

  private ViewUtils() {}
}
