/*
 * Runs in the background and pushes the device's GPS position to Firebase under the node for the
 * current session. onStartCommand must run first: it sets the Firebase Android context, loads
 * sessionId from the preferences the activity wrote, and assigns locationManager. Later listener
 * callbacks and onDestroy all depend on these fields. Each fix overwrites the session's
 * coordinates child, and an initial last-known fix is sent straight away. onDestroy unsubscribes
 * the listener and deletes that child, so the shared position disappears once sharing stops.
 */
package eu.pelvivo.shareloc;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.firebase.client.Firebase;

public class LocationService extends Service {
    private static final String TAG = "LocationService";
    private LocationManager locationManager;
    private String sessionId;

    /**
     * Only fixes matter here; the provider status callbacks are left empty on purpose.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Coordinates newLocation = new Coordinates(location.getLatitude(), location.getLongitude());
            sendLocationData(newLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // startService and stopService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run before sendLocationData builds its first Firebase reference.
        Firebase.setAndroidContext(this);
        sessionId = readSessionId();
        // Assigns locationManager, which getLastKnownCoordinates dereferences on the next line, so
        // this call has to come first.
        registerForLocationUpdates();
        // Publishes a position at once instead of waiting for the first fix; this can be (0.0,
        // 0.0) if nothing is cached.
        sendLocationData(getLastKnownCoordinates());
        Log.i(TAG, "Starting location service, session id: " + sessionId);
        // START_STICKY lets the system recreate the service after killing it; the intent is not
        // read, so a null redelivery does no harm here.
        return START_STICKY;
    }

    private String readSessionId() {
        SharedPreferences settings = getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to this literal when the activity never saved an id, so writes would then go
        // to a node with that name.
        return settings.getString(Configuration.SESSION_ID_KEY, "<NO-SESSION-ID>");
    }

    private Coordinates getLastKnownCoordinates() {
        // Stays (0.0, 0.0) when the permission is missing or GPS has no cached fix.
        Coordinates lastKnownCoordinates = new Coordinates(0.0, 0.0);
        Location lastKnownLocation = null;
        int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasAccessFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (lastKnownLocation != null) {
            lastKnownCoordinates.setLatitude(lastKnownLocation.getLatitude());
            lastKnownCoordinates.setLongitude(lastKnownLocation.getLongitude());
        }
        return lastKnownCoordinates;
    }

    private void registerForLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates are limited to at most one every 2000 ms and only after a move of at least 3
        // metres.
        long minTime = 2000L;
        float minDistance = 3.0F;
        int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasAccessFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // Without the permission nothing is registered and no error is raised, so only the
            // initial fix from onStartCommand is sent.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        }
    }

    private void sendLocationData(Coordinates currentLocation) {
        Log.i(TAG, "Sending location data, session id: " + sessionId + ", coordinates: " + currentLocation);
        // Builds the path FIREBASE_URL/<sessionId>/coordinates; setValue replaces whatever value
        // was stored there before.
        Firebase myFirebaseRef = new Firebase(Configuration.FIREBASE_URL);
        myFirebaseRef.child(sessionId).child("coordinates").setValue(currentLocation);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping location service, session id: " + sessionId);
        // Unsubscribes before clearing so the listener has nothing left to write back after the
        // node is removed.
        unRegisterFromLocationUpdates();
        removeLocationData();
    }

    private void unRegisterFromLocationUpdates() {
        int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasAccessFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
    }

    private void removeLocationData() {
        Firebase myFirebaseRef = new Firebase(Configuration.FIREBASE_URL);
        // Writing null removes the coordinates node in Firebase rather than storing an empty
        // value.
        myFirebaseRef.child(sessionId).child("coordinates").setValue(null);
    }
}
