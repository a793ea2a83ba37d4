/*
 * Drives the app under Robolectric against the API replacement that TestApp starts, for a user
 * whose ID, verified mobile and verified payment are stored in default shared preferences before
 * each test. Most tests go through openMap, which launches the app, waits until Geofences and
 * BikesInfo are stored, switches to the map through the navigation menu and feeds it a simulated
 * GPS location. The helpers then read markers, polygons, view visibility and the latest alert
 * dialog. Time only moves when idle advances the main looper or TestApp.waitFor polls it, so each
 * step that depends on a delay idles first. The offline tests instead seed stored JSON and remove
 * the network.
 */
package gr.cytaza.eazymovandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Map and renting: Maria, logged in, on the map; NATIVE graphics for the marker colours. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRentingTest {

    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Its shadow is where the tests enable the GPS provider, simulate locations and count location
     * requests.
     */
    final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * openMap and offline reassign these. The map fragment goes stale when the content screen
     * changes, so the reserve test reads it again.
     */
    MainActivity main;
    MapActivity map;
    /**
     * The screen right after launch, captured before the menu switches to the map, so the
     * onboarding check can look at it.
     */
    Fragment firstScreen;

    @Before
    public void loggedInMaria() throws Exception {
        // Stops any earlier server and blocks until the new one prints "listening", so requests
        // made on launch find it up.
        TestApp.startApi();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // commit writes synchronously, so the app reads these values on launch. The first test
        // removes ViewedInfo and then expects the onboarding screen.
        prefs.edit().putString("UserID", "1").putString("UserMobileVerified", "1").putString("UserPaymentVerified", "1")
                .putString("ViewedInfo", "1").commit();
    }

    @After
    public void stopApi() throws Exception {
        // Kills the node process and waits for it to exit, so the next test's server starts on
        // fresh data.
        TestApp.stopApi();
    }

    @Test
    public void mapShowsStationsBikesAndTheBikePanel() throws Exception {
        prefs.edit().remove("ViewedInfo").commit();
        openMap(35.1725, 33.3617);
        assertTrue(firstScreen instanceof PaperOnboardingFragment);
        assertEquals(3, map.googleMap.getPolygons().size());
        assertEquals(4, map.googleMap.getPolygons().get(2).getPoints().size());
        assertEquals(Arrays.asList("B-101", "B-102", "B-106", "B-108"), titles());
        // yellow compares one pixel of a marker's top drawable, so this says B-102 has the low
        // battery marker and B-101 does not.
        assertTrue(yellow("B-102") && !yellow("B-101"));

        // tap clicks the marker's label view, which opens the bike panel.
        tap("B-101");
        assertEquals("B-101 80%", text(R.id.bike_number) + " " + text(R.id.bike_battery));
        assertTrue(shown(R.id.bike_info) && shown(R.id.btn_rent_row) && !shown(R.id.not_available));
        tap("B-102");
        // B-102 still opens the panel, but shows the not-available notice in place of the rent
        // row.
        assertTrue(shown(R.id.not_available) && !shown(R.id.btn_rent_row));
        ((ViewGroup) map.mMapView).getChildAt(0).performClick();
        // Clicking the map view's first child closes the panel. With no rental open, the new
        // rental buttons show and the complete button does not.
        assertTrue(!shown(R.id.bike_info));
        assertTrue(shown(R.id.btn_rental_new) && shown(R.id.btn_rental_new_qr) && !shown(R.id.btn_rental_complete));

        click(R.id.btn_info);
        assertTrue(TestApp.screen(main) instanceof PaperOnboardingFragment);
    }

    @Test
    public void reserveShowsItsDialogThenTheMapAgainOrTheErrorMessage() throws Exception {
        openMap(35.1725, 33.3617);
        tap("B-101");
        click(R.id.btn_reserve_bike);
        // waitFor keeps polling the looper for up to 15 s, because Volley delivers answers from
        // other threads.
        TestApp.waitFor(() -> message().equals(app.getString(R.string.reservation_created_text)));
        idle(5000);
        // After 5 s of looper time the content fragment is another instance than the map that was
        // reserved from.
        assertNotSame(map, TestApp.screen(main));

        map = (MapActivity) TestApp.screen(main);
        // Gives the new map 3 s of looper time before its markers are tapped.
        idle(3000);
        tap("B-108");
        click(R.id.btn_reserve_bike);
        TestApp.waitFor(() -> message().equals(app.getString(R.string.reserve_error_2)));
    }

    @Test
    public void rentFromTheMapNextToTheBike() throws Exception {
        openMap(35.17250, 33.36170);
        tap("B-101");
        // The rent screen is labelled with the tapped bike, and on success OK leads to
        // RentalsActivity.
        click(R.id.btn_rent_bike);
        assertEquals("B-101", text(R.id.bikelabel));
        click(R.id.btn_dorental);
        TestApp.waitFor(() -> message().equals(app.getString(R.string.code_new_rental_bike_unlocked)));
        ok();
        assertTrue(TestApp.screen(main) instanceof RentalsActivity);
    }

    @Test
    public void rentByQrLooksTheCodeUpAmongTheBikes() throws Exception {
        // This position is about 500 m from B-101, which the first press on rent is expected to be
        // refused for.
        openMap(35.1760, 33.3650);
        click(R.id.btn_rental_new_qr);
        // While the camera permission is denied, the first press only requests it. The test grants
        // it and presses again.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CAMERA);
        click(R.id.btn_rental_new_qr);
        // The code BK-0001 resolves to bike B-101.
        scanned("BK-0001");
        assertEquals("B-101", text(R.id.bikelabel));
        // B-101 is about 500 m away: the API refuses, and OK goes back to the map
        click(R.id.btn_dorental);
        TestApp.waitFor(() -> message().equals(app.getString(R.string.response_value_5)));
        ok();
        assertTrue(TestApp.screen(main) instanceof MapActivity);

        click(R.id.btn_rental_new_qr);
        scanned("XYZ-123");
        // An unknown code shows the find-failure message and stays on QrScanActivity.
        assertEquals(app.getString(R.string.code_bike_find_failure_text), message());
        assertTrue(TestApp.screen(main) instanceof QrScanActivity);
    }

    @Test
    public void rentFromTheListOfRentableBikes() throws Exception {
        // Granted up front, so the rental screen opens without a permission request.
        grant(Manifest.permission.CAMERA);
        openMap(35.1725, 33.3617);
        click(R.id.btn_rental_new);
        click(R.id.link_bikes_list);
        // Runs the looper for 100 ms before the list's child rows are read.
        idle(100);
        ListView list = main.findViewById(R.id.bikes_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.bike_label)).getText().toString());
        }
        // B-102 is missing from the list, while B-107 is in it even though it has no position.
        assertEquals(Arrays.asList("B-101", "B-106", "B-107", "B-108"), labels);

        // B-107 reports no position, so the API does not check the distance
        list.getChildAt(2).performClick();
        idle(0);
        assertEquals("B-107", text(R.id.bikelabel));
        click(R.id.btn_dorental);
        TestApp.waitFor(() -> message().equals(app.getString(R.string.code_new_rental_bike_unlocked)));
    }

    @Test
    public void geofencePointsMakeOnePolygonPerRunOfAStation() throws Exception {
        String points = "";
        for (String station : "1 1 1 3 2 2 2 2 1 1 1".split(" ")) {
            points += ",{\"station_id\":\"" + station + "\",\"lat\":\"35.1\",\"lng\":\"33.3\"}";
        }
        // substring(1) drops the leading comma of the first entry.
        offline("Geofences", "{\"count\":11,\"geofences\":[" + points.substring(1) + "]}");
        List<Integer> sizes = new ArrayList<>();
        map.googleMap.getPolygons().forEach(polygon -> sizes.add(polygon.getPoints().size()));
        // The station ids 1 1 1 3 2 2 2 2 1 1 1 form runs of 3, 1, 4 and 3. The closing run of
        // station 1 becomes its own polygon and does not join the opening one.
        assertEquals(Arrays.asList(3, 1, 4, 3), sizes);
    }

    @Test
    public void markersForAvailableBikesWithAPositionRentableAboveTenPercent() throws Exception {
        String bikes = "";
        // id, status, battery, lat and lng ("-" for none)
        for (String bike : "11 2 50 35.1,12 4 11 35.1,13 5 10 35.1,14 6 90 -,15 3 90 35.1,16 7 90 35.1,17 1 90 35.1".split(",")) {
            // A limit of -1 keeps the trailing empty string, so bike 14 still gets four fields,
            // with an empty lat. The lng placeholder reuses the lat argument, so each bike's lat
            // and lng are equal.
            String[] b = bike.replace("-", "").split(" ", -1);
            bikes += String.format(",{\"bicycle_id\":\"%s\",\"bicycle_sn\":\"M%1$s\",\"bicycle_tag\":\"T%1$s\",\"bicycle_status\":\"%s\","
                    + "\"bicycle_battery\":\"%s\",\"lat\":\"%s\",\"lng\":\"%4$s\"}", (Object[]) b);
        }
        offline("BikesInfo", "{\"count\":7,\"bikes\":[" + bikes.substring(1) + "]}");
        idle(3000);
        // Markers are drawn only for 11, 12 and 13, with statuses 2, 4 and 5 and a position. Bike
        // 14 has no position, and 15, 16 and 17 have statuses 3, 7 and 1.
        assertEquals(Arrays.asList("M11", "M12", "M13"), titles());
        // M13, at 10 % battery, has the low battery marker, and M12, at 11 %, does not.
        assertTrue(yellow("M13") && !yellow("M12"));
        // The available bikes are those above 10 %: 11 at 50 %, 12 at 11 % and 14 at 90 %, which
        // is listed even without a position. Bike 13, at exactly 10 %, is left out.
        assertEquals(Arrays.asList("11", "12", "14"), map.available_bikes);
    }

    @Test
    public void buttonsFollowTheAccountAndTheRental() throws Exception {
        openMap(35.1725, 33.3617);
        prefs.edit().putString("TheRentalID", "-1").commit();
        // A rental ID of -1 shows only the location search.
        assertButtons(false, false, true);
        prefs.edit().putString("TheRentalID", "0").putString("UserPaymentVerified", "0").commit();
        // With rental ID 0 but payment unverified, only the location search still shows.
        assertButtons(false, false, true);
        prefs.edit().putString("UserPaymentVerified", "1").commit();
        // With payment verified and no rental (ID 0), the new rental buttons and bike buttons
        // show.
        assertButtons(true, false, false);

        prefs.edit().putString("TheRentalID", "9").commit();
        // An open rental (ID 9) swaps the new rental buttons for the complete button.
        assertButtons(false, true, false);
        ((ViewGroup) map.mMapView).getChildAt(0).performClick();
        // With a rental open, the panel offers update location.
        assertTrue(shown(R.id.bike_info) && shown(R.id.btn_update_location));
        click(R.id.btn_update_location);
        fix(35.1760, 33.3650);
        idle(5000);
        // After the new location and 5 s of looper time, the camera has moved to that point.
        assertEquals(new LatLng(35.1760, 33.3650), map.googleMap.getCameraPosition().target);
        click(R.id.btn_rental_complete);
        assertEquals(app.getString(R.string.activity_how_to_complete), message());

        // leaving the map stops following on it, and its location updates
        LatLng followed = map.googleMap.getCameraPosition().target;
        // GPS request count before leaving, compared after the map is gone.
        int updates = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rentals, 0);
        fix(35.1725, 33.3617);
        idle(5000);
        assertEquals(followed, map.googleMap.getCameraPosition().target);
        // A later location leaves the old map's camera where it was and adds no location requests.
        assertEquals(updates, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void gpsOffAsksAgainUntilSwitchedOnOrDeclined() throws Exception {
        // Set before launch, so the GPS prompt appears on start.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main = TestApp.launch();
        assertEquals(app.getString(R.string.code_gps_request_text), message());
        // Kept so the test can tell a new prompt from this one after returning from settings.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ok();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // A cancelled result from location settings makes the app ask again.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        // Declining the second prompt lands on RentalsActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(TestApp.screen(main) instanceof RentalsActivity);
    }

    /** Maria's map on her second visit (the first stores the geofences), with a location fix. */
    private void openMap(double latitude, double longitude) throws Exception {
        main = TestApp.launch();
        // Both keys are stored by the app on its first visit, which is the reason to wait before
        // switching screens.
        TestApp.waitFor(() -> prefs.contains("Geofences") && prefs.contains("BikesInfo"));
        firstScreen = TestApp.screen(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        idle(0);
        fix(latitude, longitude);
        // The seeded preferences have no TheRentalID, so "0" comes from the app after the map
        // loads.
        TestApp.waitFor(() -> "0".equals(prefs.getString("TheRentalID", "")));
        // Gives the map 1.5 s of looper time to draw its markers before they are read.
        idle(1500);
        map = (MapActivity) TestApp.screen(main);
    }

    /** No network: the map draws what is stored. */
    private void offline(String key, String json) {
        prefs.edit().putString(key, json).commit();
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = TestApp.launch();
        idle(0);
        // Read from the screen after launch, since offline replaces main.
        map = (MapActivity) TestApp.screen(main);
    }

    /** A GPS fix as the device gives it, after the listeners' 3.5 s interval. */
    private void fix(double latitude, double longitude) {
        idle(4000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        // Stamps the location with both the wall clock and the elapsed-realtime clock, as a device
        // location carries both.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        idle(0);
    }

    /** The answer of zxing's scan activity to the scan QrScanActivity started. */
    private void scanned(String code) {
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // The request must be for zxing's capture activity, or the result below answers the wrong
        // request.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // SCAN_RESULT is the extra zxing returns the scanned text in.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle(0);
    }

    private void assertButtons(boolean newRental, boolean complete, boolean searching) {
        // Gives 1.5 s of looper time for preference changes to reach the buttons.
        idle(1500);
        // newRental is true only when all three views are visible.
        assertEquals(newRental, shown(R.id.btn_rental_new) && shown(R.id.btn_rental_new_qr) && shown(R.id.bike_buttons));
        assertEquals(complete, shown(R.id.btn_rental_complete));
        assertEquals(searching, shown(R.id.search_location));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles follow the map's marker order, which the list assertions rely on.
        map.googleMap.getMarkers().forEach(marker -> titles.add(marker.getTitle()));
        return titles;
    }

    private void tap(String title) {
        // An unknown title gives index -1, so get throws rather than tapping another marker.
        map.googleMap.getMarkers().get(titles().indexOf(title)).getLabel().performClick();
    }

    /** The low battery marker is drawn from bike_marker_yellow (#FBC02D). */
    private boolean yellow(String title) {
        Marker marker = map.googleMap.getMarkers().get(titles().indexOf(title));
        // Index 1 of the compound drawables is the top one.
        return ((BitmapDrawable) marker.getLabel().getCompoundDrawables()[1]).getBitmap().getPixel(31, 37) == 0xFFFBC02D;
    }

    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle(0);
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the looper clock by ms and runs every task due by then. With 0, it only runs
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no dialog exists, so the equals calls in waitFor never meet a null.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }
}
