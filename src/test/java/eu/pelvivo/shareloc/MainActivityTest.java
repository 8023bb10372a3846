/*
 * Drives MainActivity through Robolectric's lifecycle and checks each visible effect: the toolbar,
 * map fragment and button on launch, the permission request and its outcome, and the map following
 * simulated fixes. It also checks the control button toggling sharing on and off. One helper
 * follows the whole start of a share: a UUID session id in shared preferences, a chooser around a
 * plain-text send intent with the map link, LocationService started and an ongoing notification.
 * The tests rely on the main looper being idled after setup, so map and location callbacks have
 * run before anything is asserted.
 */
package eu.pelvivo.shareloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.UUID;

/** The screen's jobs, through MainActivity as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    private final NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The same preferences file that LocationService reads its session id from; the tests use it
     * to inspect what the activity stored.
     */
    private final SharedPreferences preferences = application.getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE);

    @Test
    public void opensWithToolbarMapButtonAndMenu() {
        MainActivity activity = launchWithPermission().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        // The share icon marks the idle state, and ic_menu_close_clear_cancel marks an active
        // share, as the later tests check.
        assertEquals(android.R.drawable.ic_menu_share, buttonIcon(activity));
        // The menu is shown only if this returns true.
        assertTrue(activity.onCreateOptionsMenu(toolbar.getMenu()));
    }

    @Test
    public void asksForLocationPermissionAndClosesUnlessGranted() {
        // Three answers: denied, an empty result array and granted; the first two must finish the
        // activity.
        int[][] answers = {{PackageManager.PERMISSION_DENIED}, {}, {PackageManager.PERMISSION_GRANTED}};
        for (int[] answer : answers) {
            // No permission is granted beforehand, so setup makes the activity request it.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
            // Finishing is expected to be true for DENIED and for the empty array, and false for
            // GRANTED.
            assertEquals(answer.length == 0 || answer[0] == PackageManager.PERMISSION_DENIED, activity.isFinishing());
        }
    }

    @Test
    public void mapFollowsThePhoneWithOneMarker() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, LocationServiceTest.fix(52.1, 5.2));
        // The activity is already resumed, so mapOf gets the map back at once.
        GoogleMap map = mapOf(launchWithPermission().get());
        assertMapAt(map, 52.1, 5.2);

        shadowOf(locationManager).simulateLocation(LocationServiceTest.fix(52.3, 5.4));
        shadowOf(Looper.getMainLooper()).idle();
        // A marker count of one here shows that the old marker was replaced rather than joined by
        // a second one.
        assertMapAt(map, 52.3, 5.4);
    }

    @Test
    public void firstTapSharesANewSessionAndSecondTapStopsIt() {
        MainActivity activity = launchWithPermission().get();
        String firstId = tapAndCheckSharingStarted(activity);

        // The second tap must remove the notification, stop LocationService and restore the share
        // icon.
        activity.findViewById(R.id.controlButton).performClick();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertEquals(LocationService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertEquals(android.R.drawable.ic_menu_share, buttonIcon(activity));

        // A third tap must create a fresh session and not reuse the first id.
        assertNotEquals(firstId, tapAndCheckSharingStarted(activity));
    }

    @Test
    public void sharingStateSurvivesPauseAndResume() {
        ActivityController<MainActivity> controller = launchWithPermission();
        controller.get().findViewById(R.id.controlButton).performClick();
        // Pausing must persist the started flag so that a later activity can read it.
        controller.pause();
        assertTrue(preferences.getBoolean(Configuration.LOCATION_SERVICE_STARTED_KEY, false));

        // A new activity, not the paused one, must read the flag back and show the stop icon.
        MainActivity resumed = launchWithPermission().get();
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, buttonIcon(resumed));
    }

    /** Taps the control button, checks all that starting a share does, and returns the session id. */
    private String tapAndCheckSharingStarted(MainActivity activity) {
        activity.findViewById(R.id.controlButton).performClick();
        String sessionId = preferences.getString(Configuration.SESSION_ID_KEY, null);
        // Parsing and printing the id again checks that it is a UUID in canonical form; a
        // malformed or missing id fails here.
        assertEquals(sessionId, UUID.fromString(sessionId).toString());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_via_label), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.mail_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the mail_body text, a newline and the map link with the session id as a
        // query parameter, for example ...map.html?session=<id>.
        assertEquals(activity.getString(R.string.mail_body) + "\nhttp://maps.example/v1/map.html?session=" + sessionId,
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(LocationService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals(R.mipmap.ic_person_pin_white_24dp, notification.getSmallIcon().getResId());
        assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // An ongoing notification cannot be swiped away while sharing runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification must reopen MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, buttonIcon(activity));
        return sessionId;
    }

    private ActivityController<MainActivity> launchWithPermission() {
        // Granting the permission before setup means the activity never asks for it.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted during setup, such as handing out the map and location callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static int buttonIcon(MainActivity activity) {
        FloatingActionButton button = activity.findViewById(R.id.controlButton);
        // Reports the resource id the drawable was created from, so icons can be compared as ints.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static GoogleMap mapOf(MainActivity activity) {
        // The one-element array lets the lambda hand the map out. The callback runs at once only
        // when the fragment is resumed; otherwise this returns null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    private static void assertMapAt(GoogleMap map, double latitude, double longitude) {
        // Zoom must be exactly 18, since the delta is 0.
        assertEquals(18, map.getCameraPosition().zoom, 0);
        assertEquals(1, map.getMarkers().size());
        // Checks both the camera target and the single marker against the same coordinates.
        for (LatLng position : new LatLng[]{map.getCameraPosition().target, map.getMarkers().get(0).getPosition()}) {
            assertEquals(latitude, position.latitude, 0);
            assertEquals(longitude, position.longitude, 0);
        }
    }
}
