// Stand-in for RateThisAppDialog (com.vvs.androidcommons.dialog), an outside library not served
// here: a small replacement that counts launches and now and then offers to rate the app.
package com.vvs.androidcommons.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class RateThisAppDialog {

    private static final String PREFERENCES = "rate_this_app";
    private static final String LAUNCHES = "launches";

    private RateThisAppDialog() {
    }

    /**
     * Counts this launch and on every {@code every}-th one offers to open the app's store page.
     */
    public static void showIfNeeded(final Activity activity, int every) {
        SharedPreferences preferences =
                activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int launches = preferences.getInt(LAUNCHES, 0) + 1;
        preferences.edit().putInt(LAUNCHES, launches).apply();
        if (launches % every == 0) {
            new AlertDialog.Builder(activity)
                    .setTitle("Rate " + activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                    .setMessage("If you like the app, please take a moment to rate it.")
                    .setPositiveButton("Rate now", (dialog, which) -> activity.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName()))))
                    .setNegativeButton("Later", null)
                    .show();
        }
    }
}
