// Stand-in for Inventory of the in-app billing helper (synergy.android.billing.v3.util), an outside
// library not served here: the purchases owned, by SKU. Nothing is owned here.
package synergy.android.billing.v3.util;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
