package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps: no map is drawn; it keeps what the app gives it. */
public final class Marker {
    private final List<Marker> map;
    private final LatLng position;

    public Marker(List<Marker> map, LatLng position) {
        this.map = map;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        map.remove(this);
    }
}
