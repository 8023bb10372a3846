/*
 * Starts LocationService under Robolectric and checks what it publishes. The session id is
 * committed to shared preferences first, and the service reads its path from there. Location fixes
 * are fed through the shadow LocationManager. Each result is then read back over plain HTTP from
 * Configuration.FIREBASE_URL/<session>/coordinates.json. Writes reach that endpoint
 * asynchronously, so every check polls instead of reading once.
 */
package eu.pelvivo.shareloc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Job 7, against the Firebase stand-in that the build's tests run beside. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    /**
     * JUnit builds a new instance for each test, so each test gets its own random path and cannot
     * see coordinates left by another test or run.
     */
    private final String sessionId = UUID.randomUUID().toString();

    @Test
    public void publishesEachFixUnderTheSessionAndDeletesItOnDestroy() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No update has been simulated yet, so the first value expected is this last known fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.1, 11.5));
        ServiceController<LocationService> service = start();
        awaitCoordinates("{\"latitude\":48.1,\"longitude\":11.5}");

        shadowOf(locationManager).simulateLocation(fix(48.2, 11.6));
        // Runs any listener callback that the simulated fix queued on the main looper, before
        // polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        awaitCoordinates("{\"latitude\":48.2,\"longitude\":11.6}");

        service.destroy();
        // Once the path is deleted, the REST endpoint answers with the literal JSON null.
        awaitCoordinates("null");
    }

    @Test
    public void publishesZeroZeroWithoutPermission() throws Exception {
        // Permission is never granted here, so even though a fix is known, 0,0 is expected; the
        // JSON writes those numbers without a fraction.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.1, 11.5));
        start();
        awaitCoordinates("{\"latitude\":0,\"longitude\":0}");
    }

    private ServiceController<LocationService> start() {
        // Committed as MainActivity commits it before it starts the service.
        application.getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Configuration.SESSION_ID_KEY, sessionId).commit();
        // Runs create and then onStartCommand with flags 0 and start id 1, in the order Android
        // would.
        return Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Gives the fix a current timestamp rather than zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Polls the stand-in's REST answer until it holds the expected JSON, for at most ten seconds. */
    private void awaitCoordinates(String expected) throws Exception {
        URL url = new URL(Configuration.FIREBASE_URL + "/" + sessionId + "/coordinates.json");
        String answer = null;
        // Each HTTP round trip adds its own time on top of the 200 ms sleeps.
        for (int attempt = 0; attempt < 50; attempt++) {
            // An HTTP error status makes openStream throw, which fails the test at once instead of
            // retrying.
            try (InputStream in = url.openStream()) {
                answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (answer.equals(expected)) {
                return;
            }
            Thread.sleep(200);
        }
        // Reached only when every attempt missed; it reports the last answer against the expected
        // one.
        assertEquals(expected, answer);
    }
}
