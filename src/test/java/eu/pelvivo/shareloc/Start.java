/*
 * Launches MainActivity as a launcher would, with location permission granted, then drains the
 * main looper. It asserts nothing and returns once the looper is idle.
 */
package eu.pelvivo.shareloc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, done as Android's launcher does it (here Robolectric is Android), with the app's
 * log on stdout. Run by the README's start command; its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launchMainActivity() {
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without this idle, work posted during setup would not run before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
