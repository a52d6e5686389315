// Stand-in for Google Maps SDK's OnMapReadyCallback: receives the GoogleMap that MapView.getMapAsync delivers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
