// Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps), an outside library not
// served here. The stand-in needs no set-up, so initializing does nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
