/*
 * Shows a toast from a string resource or text for a Fragment or a Context, falling back to the
 * application context when the context is null, as for a detached fragment.
 */
package synergy.android.parceltracking.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import synergy.android.parceltracking.app.App;

public class Toasts {
  public static void showToast(Fragment fragment, int resId, int length) {
    showToast(fragment.getActivity(), resId, length);
  }

  public static void showToast(Fragment fragment, String text, int length) {
    showToast(fragment.getActivity(), text, length);
  }

  public static void showToast(Context context, int resId, int length) {
    Toast.makeText(context == null ? App.application() : context, resId, length).show();
  }

  public static void showToast(Context context, String text, int length) {
    Toast.makeText(context == null ? App.application() : context, text, length).show();
  }

  private Toasts() {}
}
