// Stand-in for Purchase of the in-app billing helper (synergy.android.billing.v3.util), an outside
// library not served here: one owned item.
package synergy.android.billing.v3.util;

public class Purchase {
    private final String token;
    private final String developerPayload;

    public Purchase(String token, String developerPayload) {
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
