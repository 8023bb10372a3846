/*
 * Shows the device's own position on a map and toggles location sharing from a floating button.
 * Turning sharing on creates a fresh UUID session id and opens a share chooser with a viewer link.
 * It then saves the id to preferences, starts LocationService (which reads that id) and posts an
 * ongoing notification. Turning sharing off cancels the notification and stops the service. The
 * started flag is saved in onPause and reloaded in onResume, so the button icon survives the
 * activity being recreated. The activity's own GPS listener, registered in onResume and removed in
 * onPause, only moves the map marker and is separate from the service.
 */
package eu.pelvivo.shareloc;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.UUID;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "MainActivity";
    /**
     * Shared by createNotification and removeNotification so that cancel targets the notification
     * that was posted.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * True while sharing is meant to be running; overwritten from preferences on every onResume.
     */
    private boolean isLocationServiceStarted = false;
    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Stays null until onMapReady runs; updateMapWithCoordinates checks it before drawing.
     */
    private GoogleMap map = null;
    /**
     * The single position marker; it is replaced on each update so only one is ever visible.
     */
    private Marker currentLocationMarker = null;
    /**
     * Assigned in registerForLocationUpdates during onResume and used by getLastKnownCoordinates
     * and unRegisterFromLocationUpdates.
     */
    private LocationManager locationManager;
    private String sessionId;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Coordinates newLocation = new Coordinates(location.getLatitude(), location.getLongitude());
            updateMapWithCoordinates(newLocation);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The map loads asynchronously; drawing starts only when onMapReady is called back.
        initMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start; when the permission is missing, the system dialog is shown and
        // the answer arrives in onRequestPermissionsResult.
        checkAccessFineLocationPermission();
    }

    private void checkAccessFineLocationPermission() {
        int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasAccessFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // A grant needs no action here: the dialog pauses the activity, so the following
                // onResume registers for updates with the permission in place. A denial, or an
                // empty result from a cancelled request, closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Must come before updateControlButton, which picks the icon from the restored flag.
        restoreState();
        updateControlButton();
        // Also assigns locationManager, which getLastKnownCoordinates relies on.
        registerForLocationUpdates();
    }

    private void restoreState() {
        sessionId = readSessionId();
        // Defaults to false when nothing has been saved yet, for example on first launch.
        isLocationServiceStarted = readServiceStatus();
        Log.i(TAG, "State restored, session id: " + sessionId + ", location service started: " + isLocationServiceStarted);
    }

    private String readSessionId() {
        SharedPreferences settings = getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(Configuration.SESSION_ID_KEY, "<NO-SESSION-ID>");
    }

    private boolean readServiceStatus() {
        SharedPreferences settings = getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(Configuration.LOCATION_SERVICE_STARTED_KEY, false);
    }

    private void updateControlButton() {
        FloatingActionButton controlButton = findViewById(R.id.controlButton);
        if (isLocationServiceStarted) {
            // Shows a close icon while sharing and a share icon when idle.
            controlButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            controlButton.setImageResource(android.R.drawable.ic_menu_share);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Centres on the cached GPS fix, or on (0.0, 0.0) when there is none or the permission is
        // missing.
        updateMapWithLastKnownCoordinates();
    }

    private void updateMapWithLastKnownCoordinates() {
        Coordinates lastKnownCoordinates = getLastKnownCoordinates();
        updateMapWithCoordinates(lastKnownCoordinates);
    }

    private Coordinates getLastKnownCoordinates() {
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
        // Same thresholds as the service: at most one update every 2000 ms, and only after a move
        // of at least 3 metres.
        long minTime = 2000L;
        float minDistance = 3.0F;
        int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasAccessFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        }
    }

    private void updateMapWithCoordinates(Coordinates newLocation) {
        // Location updates may arrive before the map has finished loading
        if (map == null) {
            return;
        }
        LatLng newCameraLocation = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
        // Uses zoom level 18; animateCamera moves smoothly instead of jumping.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(newCameraLocation, 18);
        map.animateCamera(cameraUpdate);

        // Removes the previous marker first; otherwise every fix would leave another marker on the
        // map.
        if (currentLocationMarker != null) {
            currentLocationMarker.remove();
        }
        currentLocationMarker = map.addMarker(new MarkerOptions().position(newCameraLocation));
    }

    public void onControlButtonClick(View view) {
        // The flag is flipped first, so the icon and the branch below both reflect the new state.
        isLocationServiceStarted = !isLocationServiceStarted;
        updateControlButton();
        if (isLocationServiceStarted) {
            // A new UUID is made each time sharing starts, so links shared earlier point to
            // earlier sessions.
            sessionId = generateSessionId();
            showSharePanel();
            startLocationService();
        } else {
            stopLocationService();
        }
    }

    private String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    private void showSharePanel() {
        // The viewer link carries the session id as its session query parameter.
        String url = "http://maps.example/v1/map.html" + "?session=" + sessionId;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getResources().getString(R.string.mail_body) + "\n" + url;
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_subject));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via_label)));
    }

    private void startLocationService() {
        // Must run before startService because the service reads the id from preferences in
        // onStartCommand.
        persistSessionId();
        startService(new Intent(this, LocationService.class));
        createNotification();
    }

    private void persistSessionId() {
        Log.i(TAG, "Saving session id: " + sessionId);
        SharedPreferences settings = getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Configuration.SESSION_ID_KEY, sessionId);
        // commit writes synchronously, so the id is stored before the service is started.
        editor.commit();
    }

    private void createNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_person_pin_white_24dp)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentText("Tap to open");
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent,        PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void stopLocationService() {
        removeNotification();
        // Stopping the service runs its onDestroy, which deletes the shared coordinates from
        // Firebase.
        stopService(new Intent(this, LocationService.class));
    }

    private void removeNotification() {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_ID);
    }

    @Override
    protected void onPause() {
        // Only the started flag is saved here; the session id is stored once, when sharing starts.
        persistState();
        unRegisterFromLocationUpdates();
        super.onPause();
    }

    private void persistState() {
        saveServiceStatus();
    }

    private void saveServiceStatus() {
        Log.i(TAG, "Persisting location service started: " + isLocationServiceStarted);
        SharedPreferences settings = getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Configuration.LOCATION_SERVICE_STARTED_KEY, isLocationServiceStarted);
        editor.commit();
    }

    private void unRegisterFromLocationUpdates() {
        int hasAccessFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasAccessFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // Removing the listener while paused means the map is not updated in the background;
            // onResume registers it again.
            locationManager.removeUpdates(locationListener);
        }
    }
}
