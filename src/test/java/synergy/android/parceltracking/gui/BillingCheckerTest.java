/*
 * Records each state a BillingChecker reports while inventory results are posted on the app event
 * bus. The whole sequence is then compared, which also checks that nothing is reported after
 * stop().
 */
package synergy.android.parceltracking.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import synergy.android.billing.v3.util.Inventory;
import synergy.android.billing.v3.util.Purchase;
import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.gui.BillingChecker.State;
import synergy.android.parceltracking.model.Billing;

@RunWith(RobolectricTestRunner.class)
public class BillingCheckerTest {

    /** REFRESHING, ERROR without a cache, UNPAID from the stand-in, PAID with a purchase, cache on error. */
    @Test
    public void statesFollowInventory() throws Exception {
        List<State> states = new ArrayList<>();
        // This subclass collects every state passed to onStateChanged, in order.
        BillingChecker checker = new BillingChecker() {
            @Override
            protected void onStateChanged(State state) {
                states.add(state);
            }
        };
        checker.start();
        App.eventBus().post(Billing.GotInventory.error(new Exception("no store")));
        // After the store error the checker reaches UNPAID without another post, which the test
        // waits for.
        Backend.await(() -> checker.getState() == State.UNPAID);
        Inventory paid = new Inventory() {
            @Override
            public Purchase getPurchase(String sku) {
                // Only the pro subscription SKU has a purchase, which is enough for PAID.
                return Billing.PRO_SUBSCRIPTION.equals(sku) ? new Purchase("token", "") : null;
            }
        };
        App.eventBus().post(Billing.GotInventory.successfully(paid));
        // An error that follows a paid inventory is reported as UNPAID.
        App.eventBus().post(Billing.GotInventory.error(new Exception("no store")));
        checker.stop();
        // Posted after stop(), so it must add nothing to the list.
        App.eventBus().post(Billing.GotInventory.successfully(paid));
        assertEquals(Arrays.asList(State.REFRESHING, State.ERROR, State.UNPAID, State.PAID, State.UNPAID),
                states);
    }
}
