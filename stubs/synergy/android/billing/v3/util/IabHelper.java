// Stand-in for the in-app billing helper IabHelper (synergy.android.billing.v3.util), an outside
// library not served here. It answers unpaid: setup succeeds, the inventory holds no purchase and
// every purchase flow ends with a failed result. Nothing in it makes the app paid.
package synergy.android.billing.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * The result arrives later on the main thread, as after binding to a store, so the caller has
     * finished its own bookkeeping when it hears it.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onIabSetupFinished(new IabResult(true, "Setup successful")));
    }

    public boolean isBillingAvailable() {
        return true;
    }

    /**
     * Nothing can be bought here: the flow ends at once with a failed result and no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        listener.onIabPurchaseFinished(
                new IabResult(false, "Purchase failed: no store to buy " + sku + " from"), null);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        launchPurchaseFlow(activity, sku, requestCode, listener, developerPayload);
    }

    /**
     * A flow ends as soon as it is launched, so none is ever pending.
     */
    public boolean isPurchaseFlowLaunched() {
        return false;
    }

    /**
     * No flow waits for an activity result, so no result is this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        return new Inventory();
    }
}
