// Stand-in for IabResult of the in-app billing helper (synergy.android.billing.v3.util), an outside
// library not served here: the outcome of a billing operation.
package synergy.android.billing.v3.util;

public class IabResult {
    private final boolean success;
    private final String message;

    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
