// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model), an outside
// library not served here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
