/*
 * Asks the user to confirm deleting a parcel and, on Yes, removes it from the app's parcel store
 * by its number. show puts the number in the fragment's arguments bundle, so it is kept when the
 * dialog is recreated, and returns the dialog. No does nothing.
 */
package synergy.android.parceltracking.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;

public class ConfirmDeletionDialog extends DialogFragment {

    /**
     * Key under which show stores the parcel number and deleteParcel reads it back.
     */
    private final static String NUMBER = "trackingNumber";

    public static ConfirmDeletionDialog show(Fragment parent, String parcelNumber) {
        final ConfirmDeletionDialog dialog = new ConfirmDeletionDialog();
        final Bundle arguments = new Bundle();
        arguments.putString(NUMBER, parcelNumber);
        dialog.setArguments(arguments);
        dialog.show(parent.getChildFragmentManager(), "delete parcel");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_confirm_parcel_deletion)
                .setPositiveButton(R.string.dialog_button_yes, (dialogInterface, which) -> deleteParcel())
                .setNegativeButton(R.string.dialog_button_no, null)
                .create();
    }

    private void deleteParcel() {
        // Depends on the arguments set in show. An instance created any other way has no arguments
        // to read here.
        final String number = getArguments().getString(NUMBER);
        App.parcels().remove(number);
    }

}
