package synergy.android.parceltracking.analytics;

import android.app.Activity;
import android.util.Log;

/**
 * Google Analytics can't be had here and is not rebuilt: each hit is only written to the log
 * (android.util.Log, tag "GA"), nothing is sent.
 */
public class GA {
    private static final String TAG = "GA";

    public static void event(String category, String action) {
        Log.i(TAG, "event: " + category + " / " + action);
    }

    public static void event(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public static void event(String category, String action, long value) {
        Log.i(TAG, "event: " + category + " / " + action + " = " + value);
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "activity start: " + activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "activity stop: " + activity.getClass().getSimpleName());
    }

    public static void onFragmentShown(String name) {
        Log.i(TAG, "screen: " + name);
    }

    private GA() {}
}
