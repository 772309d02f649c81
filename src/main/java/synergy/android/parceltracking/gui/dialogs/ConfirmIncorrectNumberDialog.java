/*
 * Asks a yes/no question about an incorrect tracking number and forwards each button to a
 * Listener. The listener is kept only in a field and not in the arguments bundle, so after the
 * fragment is recreated it is null until the owner calls setListener again. Clicking a button
 * while it is missing throws IllegalStateException from getListener.
 */
package synergy.android.parceltracking.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import synergy.android.parceltracking.R;

public class ConfirmIncorrectNumberDialog extends DialogFragment {

    public interface Listener {
        void onYesClick();
        void onNoClick();
    }

    private Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.incorrect_number_dialog_title)
                .setMessage(R.string.incorrect_number_dialog_message)
                .setPositiveButton(R.string.dialog_button_yes, (dialogInterface, which) -> getListener().onYesClick())
                .setNegativeButton(R.string.dialog_button_no, (dialogInterface, which) -> getListener().onNoClick())
                .create();
    }

    public void setListener(Listener newListener) {
        this.listener = newListener;
    }

    /**
     * Fails loudly instead of returning null, so a missing setListener shows up at the click.
     */
    private Listener getListener() {
        if (listener == null) {
            throw new IllegalStateException("You forgot to restore listener");
        }
        return listener;
    }
}
