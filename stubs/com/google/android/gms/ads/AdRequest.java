// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), an outside library not
// served here: a request for one ad, made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
