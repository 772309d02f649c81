/*
 * Wraps an IabHelper for in-app billing and caches the last inventory it fetched. The constructor
 * starts setup through the inner Initialization tracker. When setup succeeds, an inventory query
 * runs on the App.background() executor, stores its result in lastInventory and posts a
 * GotInventory event on the app event bus. Success or failure of both setup and query is also sent
 * as an analytics event. Callers can retry through requestInventory and check ownership with
 * isBought, while shouldShowAds reads only the cached inventory, so its answer changes once a
 * query completes.
 */
package synergy.android.parceltracking.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.Future;

import synergy.android.billing.v3.util.IabHelper;
import synergy.android.billing.v3.util.IabResult;
import synergy.android.billing.v3.util.Inventory;
import synergy.android.billing.v3.util.Purchase;
import synergy.android.parceltracking.analytics.GA;
import synergy.android.parceltracking.app.App;

public class Billing {
    public static final String PRO_SUBSCRIPTION =
            "synergy.android.parcelle.unlimited_tracking_subscription_v2";
    private static final String TAG = "Billing";

    public static final String BASE64_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Returns false when the inventory is null or holds no purchase for the SKU; otherwise the
     * answer is whatever verifyDeveloperPayload returns.
     */
    public static boolean isBought(Inventory inventory, String sku) {
        boolean isPurchased = false;
        if (inventory != null) {
            Purchase proPurchase = inventory.getPurchase(sku);
            if (proPurchase != null) {
                isPurchased = verifyDeveloperPayload(proPurchase);
            }
        }
        return isPurchased;
    }

    /**
     * Created by the field initializer, so it already exists when the constructor body calls
     * start().
     */
    private final Initialization initialization = new Initialization();
    private IabHelper billingHelper;
    private Inventory lastInventory;

    public Billing(Context context, String base64PublicKey) {
        billingHelper = new IabHelper(context, base64PublicKey);
        // Must follow the assignment above, because start() calls billingHelper.startSetup.
        initialization.start();
    }

    // The developer payload is read but not checked; every purchase is accepted.
    private static boolean verifyDeveloperPayload(Purchase pPurchase) {
        pPurchase.getDeveloperPayload();
        return true;
    }

    public boolean isInitialized() {
        return initialization.isSucceeded();
    }

    public boolean isAvailable() {
        return billingHelper.isBillingAvailable();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String developerPayload) {
        billingHelper.launchPurchaseFlow(activity, sku, requestCode, listener, developerPayload);
    }

    public void launchSubscriptionFlow(Activity activity, String sku, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String developerPayload) {
        // A request made while a flow is already open is dropped, so the listener is never called
        // for it.
        if (!billingHelper.isPurchaseFlowLaunched()) {
            billingHelper.launchSubscriptionPurchaseFlow(activity, sku, requestCode, listener, developerPayload);
        }
    }

    /**
     * Returns the helper's answer, that is, whether it handled this result; the hosting activity's
     * result callback should forward here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void requestInventory() {
        // While setup is running nothing happens, since a successful setup queries the inventory
        // itself in onFinish; after a failed setup this retries setup instead of querying.
        if (!initialization.isRunning()) {
            if (initialization.isSucceeded()) {
                getInventoryAsync();
            } else {
                initialization.start();
            }
        }
    }

    private static String QUERY_INVENTORY = "Query inventory";

    private Future<Inventory> lastInventoryJob;

    /**
     * Callers share one pending query: a new job is submitted only when none exists or the last
     * one is done, so repeated calls during a query return the same Future. Rethrowing the
     * exception makes Future.get throw an ExecutionException, in addition to the error event
     * posted to the bus.
     */
    public synchronized Future<Inventory> getInventoryAsync() {
        if (lastInventoryJob == null || lastInventoryJob.isDone()) {
            lastInventoryJob = App.background().submit(() -> {
                try {
                    Inventory inventory = billingHelper.queryInventory(false, null);
                    setCachedInventory(inventory);
                    App.eventBus().post(GotInventory.successfully(inventory));
                    GA.event("Billing", QUERY_INVENTORY, "success");
                    return inventory;
                } catch (Exception e) {
                    String message = e.getMessage();
                    Log.e(TAG, "Error while getting inventory: " + message);
                    GA.event("Billing", QUERY_INVENTORY, "error: " + message);
                    App.eventBus().post(GotInventory.error(e));
                    throw e;
                }
            });
        }
        return lastInventoryJob;
    }

    public synchronized Inventory getCachedInventory() {
        return lastInventory;
    }

    public boolean shouldShowAds() {
        Inventory inventory = getCachedInventory();
        // True while billing is not set up; once set up, false until an inventory is cached, then
        // true unless the pro subscription is bought. Example: initialized with no inventory yet
        // gives false.
        return !isInitialized() || inventory != null && !isBought(inventory, PRO_SUBSCRIPTION);
    }

    private synchronized void setCachedInventory(Inventory i) {
        lastInventory = i;
    }

    /**
     * Tracks setup state under its own lock; start() does nothing after a success, so setup does
     * not run again once it has succeeded.
     */
    class Initialization {
        private boolean isRunning;
        private boolean succeeded;

        private Initialization() {}

        public synchronized void start() {
            if (!succeeded) {
                billingHelper.startSetup(result -> onFinish(result));
                isRunning = true;
            }
        }

        public synchronized boolean isRunning() {
            return isRunning;
        }

        public synchronized boolean isSucceeded() {
            return succeeded;
        }

        /**
         * Called from the setup callback: clears the running flag, records the outcome and, on
         * success, starts the first inventory query.
         */
        final synchronized void onFinish(IabResult result) {
            isRunning = false;
            succeeded = result.isSuccess();
            GA.event("Billing", "initialize", succeeded ? "success" : result.getMessage());
            if (succeeded) {
                getInventoryAsync();
            }
        }
    }

    /**
     * Each factory sets exactly one of error and inventory, so getResult either rethrows the
     * stored exception or returns the inventory.
     */
    public static class GotInventory {
        private Exception error;
        private Inventory inventory;

        public static GotInventory successfully(Inventory result) {
            GotInventory event = new GotInventory();
            event.inventory = result;
            return event;
        }

        public static GotInventory error(Exception exception) {
            GotInventory event = new GotInventory();
            event.error = exception;
            return event;
        }

        public Inventory getResult() throws Exception {
            if (error != null) {
                throw error;
            }
            return inventory;
        }
    }
}
