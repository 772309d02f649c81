// Stand-in for Inventory of the in-app billing helper (synergy.android.billing.v3.util), an outside
// library not served here: the purchases owned, by SKU. The helper always gives an empty one;
// addPurchase is for tests only, the app never calls it.
package synergy.android.billing.v3.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }
}
