/*
 * Shows a no-internet alert whose positive button opens the system wireless settings, while the
 * negative button just dismisses it. show attaches the dialog to the parent fragment's child
 * fragment manager, so its lifetime follows that parent.
 */
package synergy.android.parceltracking.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import synergy.android.parceltracking.R;

public class ConfigureInternetDialog extends DialogFragment {

    private static final String TAG = "ConfigureInternetDialog";

    public static void show(Fragment parent) {
        final ConfigureInternetDialog dialog = new ConfigureInternetDialog();
        dialog.show(parent.getChildFragmentManager(), "configure internet");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_no_internet_message)
                .setPositiveButton(R.string.dialog_no_internet_configure, (dialogInterface, which) -> onConfigureNetwork())
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
    }

    private void onConfigureNetwork() {
        try {
            // If no activity handles this action, the exception is only logged and the dialog
            // closes as usual after the click.
            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Should never happen", e);
        }
    }

}
