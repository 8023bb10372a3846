package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps: no map is drawn; it keeps what the app gives it. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns an empty FrameLayout; the real fragment returns a view that draws the map.
        return new FrameLayout(inflater.getContext());
    }

    /** The map is ready once the fragment is shown, after its activity's onResume. */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (isResumed()) {
            handOutMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handOutMap();
    }

    private void handOutMap() {
        for (OnMapReadyCallback callback : waiting) {
            callback.onMapReady(map);
        }
        waiting.clear();
    }
}
