package com.google.android.gms.maps;

/** Stand-in for Google Maps: no map is drawn; it keeps what the app gives it. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
