package gr.cytaza.eazymovandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;


import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void startApi() throws Exception {
        TestApp.startApi();
    }

    @After
    public void stopApi() throws Exception {
        TestApp.stopApi();
    }

    @Test
    public void splashShowsVersionThenLoginForNewUser() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Version 1.2.0", ((TextView) splash.findViewById(R.id.version_name)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(TestApp.screen(main) instanceof LoginActivity);
    }

    @Test
    public void storedUserStartsOnTheMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("UserID", "1").putString("ViewedInfo", "1").commit();
        assertTrue(TestApp.screen(TestApp.launch()) instanceof MapActivity);
    }

    @Test
    public void locationFixIsKeptOnlyWithKnownAccuracyUnderTheLimit() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildActivity(SplashScreen.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        simulate(locationManager, LocationManager.GPS_PROVIDER, 35.1, 0f);
        simulate(locationManager, LocationManager.GPS_PROVIDER, 35.2, 35f);
        simulate(locationManager, LocationManager.NETWORK_PROVIDER, 35.3, 30f);
        assertFalse(prefs.contains("latitude"));

        simulate(locationManager, LocationManager.GPS_PROVIDER, 35.4, 34f);
        assertEquals("35.4", prefs.getString("latitude", ""));
        assertEquals("GPS", prefs.getString("gps_source", ""));

        simulate(locationManager, LocationManager.NETWORK_PROVIDER, 35.5, 29f);
        assertEquals("35.5", prefs.getString("latitude", ""));
        assertEquals("Network", prefs.getString("gps_source", ""));
    }

    @Test
    public void locationStartsWhenGrantedInTheDialogAndStopsWithTheSplash() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        controller.get().onRequestPermissionsResult(3, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        simulate(locationManager, LocationManager.GPS_PROVIDER, 35.4, 10f);
        assertEquals("35.4", prefs.getString("latitude", ""));
        // the splash is over once its 5 seconds have passed and MainActivity has started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        simulate(locationManager, LocationManager.GPS_PROVIDER, 35.6, 10f);
        assertEquals("35.4", prefs.getString("latitude", ""));
    }

    /** A fix as the device gives it, after the listeners' 3.5 s update interval. */
    static void simulate(LocationManager locationManager, String provider, double latitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(33.36);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
