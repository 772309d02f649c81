// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), an outside library
// not served here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
