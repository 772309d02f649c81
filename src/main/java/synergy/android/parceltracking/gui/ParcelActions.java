/*
 * Static entry points for the actions a user can take on one parcel, each identified by its
 * number. Edit and remove only open dialogs. Marking a parcel received, or continuing to track it,
 * looks it up in App.parcels, changes its status through edit and commit, and puts the result
 * back; an unknown number does nothing. Refresh starts a download when the internet is available,
 * or else asks the user to configure a connection.
 */
package synergy.android.parceltracking.gui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import synergy.android.parceltracking.R;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.activities.MapActivity;
import synergy.android.parceltracking.gui.dialogs.ConfigureInternetDialog;
import synergy.android.parceltracking.gui.dialogs.ConfirmDeletionDialog;
import synergy.android.parceltracking.gui.dialogs.EditParcelDialog;
import synergy.android.parceltracking.model.Billing;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.net.NetworkService;
import synergy.android.parceltracking.util.Toasts;

public class ParcelActions {

    public static final String EVENT_REFRESH = "Refresh parcel";
    public static final String EVENT_EDIT = "Edit parcel";
    public static final String EVENT_REMOVE = "Remove parcel";
    public static final String EVENT_RECEIVED = "Mark parcel received";
    public static final String EVENT_NOT_RECEIVED = "Continue tracking parcel";
    public static final String EVENT_SHOW_ON_MAP = "Show parcel on map";

    public static void edit(Fragment parent, String parcelNumber) {
        EditParcelDialog.show(parent, parcelNumber);
    }

    public static void remove(Fragment parent, String parcelNumber) {
        ConfirmDeletionDialog.show(parent, parcelNumber);
    }

    /**
     * The committed copy is what gets stored, by putting it back into the parcel store.
     */
    public static void markReceived(String parcelNumber) {
        Parcel parcel = App.parcels().get(parcelNumber);
        if (parcel != null) {
            App.parcels().put(
                    parcel.edit().setStatus(Parcel.Status.DELIVERED).commit()
            );
        }
    }

    /**
     * Moving a delivered parcel back to IN_TRANSIT is subject to the same free-version limit as
     * tracking another parcel.
     */
    public static void continueTracking(FragmentActivity parent, String parcelNumber) {
        if (checkCanTrackingMoreParcels(parent)) {
            Parcel parcel = App.parcels().get(parcelNumber);
            if (parcel != null) {
                App.parcels().put(
                        parcel.edit()
                                .setStatus(Parcel.Status.IN_TRANSIT)
                                .commit()
                );
            }
        }
    }

    /**
     * Blocks once two or more parcels are undelivered and the cached inventory shows no
     * subscription. For example, 2 undelivered parcels without the subscription returns false and
     * shows a toast, while 1 returns true. A purchase not yet in the cached inventory is not seen
     * here.
     */
    public static boolean checkCanTrackingMoreParcels(FragmentActivity parent) {
        boolean canTrack = false;
        if (App.parcels().getValues(parcel -> !parcel.isDelivered()).size() >= 2 &&
                !Billing.isBought(App.billing().getCachedInventory(),
                        "synergy.android.parcelle.unlimited_tracking_subscription_v2")) {
            Toasts.showToast(parent, R.string.text_buy_paid_version, Toast.LENGTH_SHORT);
        } else {
            canTrack = true;
        }
        return canTrack;
    }

    public static void showOnMap(Context context, String parcelNumber) {
        MapActivity.show(context, parcelNumber);
    }

    /**
     * The toast only confirms the request; the download itself goes through NetworkService.
     */
    public static void refresh(Fragment parent, String parcelNumber) {
        NetworkService net = App.network();
        if (net.isInternetAvailable()) {
            net.requestDownload(parcelNumber);
            Toasts.showToast(parent, R.string.action_refresh, Toast.LENGTH_SHORT);
        } else {
            ConfigureInternetDialog.show(parent);
        }
    }

}
