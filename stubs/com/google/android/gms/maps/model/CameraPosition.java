package com.google.android.gms.maps.model;

/** Stand-in for Google Maps: no map is drawn; it keeps what the app gives it. */
public final class CameraPosition {
    public final LatLng target;
    /**
     * Keeps no tilt or bearing, unlike Google Maps.
     */
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
