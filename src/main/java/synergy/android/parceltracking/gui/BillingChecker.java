/*
 * Tracks whether the unlimited-tracking subscription is bought and reports each change through
 * onStateChanged, which a subclass overrides. start registers with the app event bus and computes
 * a first state, and stop unregisters it. update sets UNAVAILABLE when billing can't be used.
 * Otherwise it asks for a fresh inventory and meanwhile shows the cached one, falling back to
 * REFRESHING. The inventory event then settles on PAID or UNPAID, or on ERROR if no inventory can
 * be had.
 */
package synergy.android.parceltracking.gui;

import android.app.Activity;

import com.google.common.eventbus.Subscribe;

import synergy.android.billing.v3.util.Inventory;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.events.InternetConnectionChanged;
import synergy.android.parceltracking.model.Billing;

public class BillingChecker {

    private State state;

    public void start() {
        App.eventBus().register(this);
        update();
    }

    public void stop() {
        App.eventBus().unregister(this);
    }

    @Subscribe
    public void on(Billing.GotInventory event) {
        Inventory inventory;
        // If reading the result throws, the cached inventory is used instead, so ERROR appears
        // only when that is null too.
        try {
            inventory = event.getResult();
        } catch (Exception e) {
            inventory = App.billing().getCachedInventory();
        }
        setState(fromInventory(inventory, State.ERROR));
    }

    @Subscribe
    public void on(InternetConnectionChanged event) {
        update();
    }

    /**
     * code is passed through as the request code of the purchase flow; update runs when the flow
     * reports back, whatever the result.
     */
    public void startPurchasePro(Activity activity, int code) {
        String extras = "";
        App.billing().launchSubscriptionFlow(activity,
                "synergy.android.parcelle.unlimited_tracking_subscription_v2", code,
                (result, purchase) -> update(),
                extras);
    }

    public State getState() {
        return state;
    }

    protected void onStateChanged(State state) {}

    private void update() {
        Billing billing = App.billing();
        if (!billing.isAvailable()) {
            setState(State.UNAVAILABLE);
        } else {
            billing.requestInventory();
            Inventory cachedInventory = billing.getCachedInventory();
            setState(fromInventory(cachedInventory, State.REFRESHING));
        }
    }

    /**
     * The hook fires only on a real change: update giving REFRESHING and then the event giving
     * PAID calls it twice, and a repeated PAID adds no call.
     */
    private void setState(State state) {
        if (this.state != state) {
            this.state = state;
            onStateChanged(state);
        }
    }

    /**
     * A non-null inventory always yields PAID or UNPAID; only a null one returns defaultState.
     */
    private State fromInventory(Inventory inventory, State defaultState) {
        if (inventory != null) {
            boolean isPaidVersion = Billing.isBought(inventory,
                    "synergy.android.parcelle.unlimited_tracking_subscription_v2");
            defaultState = isPaidVersion ? State.PAID : State.UNPAID;
        }
        return defaultState;
    }

    public enum State {
        PAID, UNPAID, REFRESHING, ERROR, UNAVAILABLE
    }

}
