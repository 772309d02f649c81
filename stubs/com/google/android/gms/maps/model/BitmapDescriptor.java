// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), an outside
// library not served here: a marker icon, here the default marker in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
