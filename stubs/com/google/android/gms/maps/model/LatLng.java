package com.google.android.gms.maps.model;

/** Stand-in for Google Maps: no map is drawn; it keeps what the app gives it. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given; Google Maps clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
