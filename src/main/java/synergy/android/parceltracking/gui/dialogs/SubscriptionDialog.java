/*
 * Shows a dialog whose message and buttons follow the billing state reported by a BillingChecker.
 * onCreateDialog builds an AlertDialog around an inflated layout that holds a progress bar and a
 * text view. onStart creates and starts a checker whose onStateChanged rewrites the text, labels,
 * visibility and click handlers, and onStop stops it. In the unpaid state the positive button
 * launches the purchase; in the error state it retries the inventory request.
 */
package synergy.android.parceltracking.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.BillingChecker;

public class SubscriptionDialog extends DialogFragment
{
    /**
     * Request code handed to startPurchasePro along with the hosting activity.
     */
    public static final int PURCHASE_REQUEST=10001;

    /**
     * Recreated on every onStart and stopped in onStop, so each return to the foreground gets a
     * fresh checker.
     */
    BillingChecker billingChecker;
    TextView message;
    View progress;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View root = View.inflate(getContext(), R.layout.fragment_add_parcel,null);

        progress = root.findViewById(R.id.progressBar);
        message = root.findViewById(R.id.text);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(root)
                .setPositiveButton("OK", null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();

        // The scale animation is set only on first creation; a dialog rebuilt from saved state
        // appears without it.
        if (savedInstanceState==null)
            dialog.getWindow().setWindowAnimations(R.style.ScaleDialogAnimation);

        return dialog;
    }

    @Override
    public void onStart()
    {
        // super.onStart() shows the dialog, so the getButton calls in onStateChanged find real
        // buttons.
        super.onStart();

        billingChecker = new BillingChecker() {

            @Override
            protected void onStateChanged(State state) {
                final AlertDialog dialog = (AlertDialog) getDialog();
                final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                // While REFRESHING, Cancel is hidden and the spinner shown; every other state
                // reverses both.
                negative.setVisibility(state==State.REFRESHING ? View.GONE : View.VISIBLE);
                progress.setVisibility(state==State.REFRESHING ? View.VISIBLE : View.GONE);
                switch (state)
                {
                    case ERROR:
                        message.setText(R.string.error_getting_inventory);
                        positive.setText(R.string.button_retry);
                        // Setting the button's own click listener bypasses AlertDialog's automatic
                        // dismiss, so Retry keeps the dialog open while inventory is requested
                        // again.
                        positive.setOnClickListener(v -> {
                            App.billing().requestInventory();
                            GA.event("ParcelsListFragment", "Retry request inventory");
                        });
                        positive.setVisibility(View.VISIBLE);

                        break;

                    case REFRESHING:
                        message.setText(R.string.getting_purchase_info);
                        positive.setVisibility(View.INVISIBLE);
                        break;

                    case UNAVAILABLE:
                        message.setText(R.string.billing_unavailable);
                        positive.setVisibility(View.INVISIBLE);
                        break;
                    case UNPAID:
                        message.setText(R.string.text_buy_paid_version);
                        positive.setText(R.string.button_buy);
                        positive.setOnClickListener(v -> {
                            billingChecker.startPurchasePro(getActivity(), PURCHASE_REQUEST);
                            GA.event("ParcelsListFragment", "Purchase");
                            // Closed explicitly because the replaced listener no longer dismisses
                            // the dialog.
                            dialog.dismiss();
                        });
                        positive.setVisibility(View.VISIBLE);
                        break;
                    // Any other state leaves the message and buttons as the previous state left
                    // them.
                    default:
                        break;
                }
            }
        };
        billingChecker.start();
    }

    @Override
    public void onStop() {
        billingChecker.stop();
        super.onStop();
    }
}
