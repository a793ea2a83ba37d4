/*
 * Robolectric tests drive MainActivity's reservations, rentals and stations screens against the
 * local API replacement, which TestApp restarts with fresh data before each test and kills after
 * it. A test seeds data over HTTP through post where it needs it, then launches the app from its
 * splash screen and opens a screen from the navigation drawer or the stations button. It then
 * loops the main looper through TestApp.waitFor until rows, a new fragment or a dialog appear, and
 * reads row text. Seeding must come before launch, so the screen's first load already sees the
 * record.
 */
package gr.cytaza.eazymovandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** My reservations (with a cancel), my rentals and the stations list, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The default preferences of the Robolectric application. The app under test reads the same
     * store, so values written here are seen once it launches.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startApi() throws Exception {
        // startApi stops any earlier server and blocks until the new one prints "listening", so
        // every test begins on the same fresh data.
        TestApp.startApi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Committed synchronously so both keys exist before any activity starts. UserID "1"
        // matches the biker_id "1" that the posts below send.
        prefs.edit().putString("UserID", "1").putString("ViewedInfo", "1").commit();
    }

    @After
    public void stopApi() throws Exception {
        TestApp.stopApi();
    }

    @Test
    public void reservationsListsThenCancelsTheActiveOne() throws Exception {
        // The reply's count of 1 shows that one reservation was made for rider 1 before the screen
        // first loads.
        assertTrue(post("/api/reserve/1", "{\"biker_id\":\"1\",\"project_id\":\"0\"}").contains("\"count\":1"));
        MainActivity main = open(R.id.nav_reservations);
        View row = firstRow(main, R.id.reservations_list);
        assertEquals("B-101", text(row, R.id.bike_label));
        assertFalse(text(row, R.id.date).isEmpty());
        assertEquals("Active", text(row, R.id.status));

        // The cancel reloads the content area with a new fragment, so waiting for a different
        // instance than this one marks the reload.
        Object before = TestApp.screen(main);
        row.findViewById(R.id.cancel).performClick();
        TestApp.waitFor(() -> TestApp.screen(main) != before);
        View reloaded = firstRow(main, R.id.reservations_list);
        assertEquals("Cancelled", text(reloaded, R.id.status));
        assertEquals(View.GONE, reloaded.findViewById(R.id.cancel).getVisibility());

        // a second tap on the old link: the reservation is no longer active
        row.findViewById(R.id.cancel).performClick();
        // The instanceof test also fails while no dialog exists yet, so the wait keeps looping
        // instead of reading a title from nothing.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && "Could not cancel the reservation".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void aTurnWhileTheListLoadsDropsTheOldScreensAnswer() throws Exception {
        assertTrue(post("/api/reserve/1", "{\"biker_id\":\"1\",\"project_id\":\"0\"}").contains("\"count\":1"));
        MainActivity first = TestApp.launch();
        // Stops the server process with SIGSTOP, so the request sent when the menu item is chosen
        // stays unanswered.
        TestApp.holdApi();
        ((NavigationView) first.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reservations, 0);
        // Lets the drawer action run and its request go out before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // the phone turns before the answer: the screen is made anew and asks again
        MainActivity main = TestApp.controller.recreate().get();
        // Resumes the server and runs the looper for a second, so the answers to both the old and
        // the new screen's requests arrive.
        TestApp.releaseApi();
        firstRow(main, R.id.reservations_list);

        // the same screen's view made anew, as on a return from a back stack, lists each reservation once
        Fragment list = TestApp.screen(main);
        // Detaching and then attaching the same fragment tears down and rebuilds its view without
        // making a new fragment. The count of 1 below shows the rows are not added a second time.
        main.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        firstRow(main, R.id.reservations_list);
        assertEquals(1, ((ListView) main.findViewById(R.id.reservations_list)).getAdapter().getCount());
    }

    @Test
    public void rentalsListTheRide() throws Exception {
        // Rents bike 7 for rider 1, which the row shows as "B-107".
        assertTrue(post("/api/rental/add", "{\"bike_id\":\"7\",\"biker_id\":\"1\",\"lat\":\"35.1725\",\"lng\":\"33.3617\",\"project_id\":\"0\"}").contains("\"count\":1"));
        MainActivity main = open(R.id.nav_rentals);
        View row = firstRow(main, R.id.rentals_list);
        assertEquals("B-107", text(row, R.id.bike_label));
        // The start time is checked only by its shape, a four-digit year and two-digit month, day,
        // hour, minute and second, because it depends on the clock.
        assertTrue(text(row, R.id.start_date).matches("Start: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The ride has just begun, so the end and the cost show only their prefixes and the
        // duration is 0 min.
        assertEquals("End: ", text(row, R.id.end_date));
        assertEquals("From: Central Station", text(row, R.id.start_station));
        assertEquals("Duration: 0 min", text(row, R.id.duration));
        assertEquals("Cost: ", text(row, R.id.cost));
    }

    @Test
    public void stationTapCentresTheMapOnIt() throws Exception {
        MainActivity main = TestApp.launch();
        main.findViewById(R.id.btn_stations).performClick();
        // Waits for both the stations fragment and the station list saved to preferences.
        TestApp.waitFor(() -> TestApp.screen(main) instanceof StationsActivity && prefs.contains("StationsInfo"));
        // Advances the looper clock three seconds, so tasks posted with a delay run before the
        // rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ListView list = main.findViewById(R.id.stations_list);
        TestApp.waitFor(() -> list.getChildCount() == 3);
        View row = list.getChildAt(2);
        assertEquals("Old Town Station", text(row, R.id.station_label));
        assertEquals("Available bikes: 1", text(row, R.id.available_bikes));

        row.performClick();
        // Tapping a station swaps in MapActivity, and its map field stays null until the map-ready
        // callback has run.
        TestApp.waitFor(() -> TestApp.screen(main) instanceof MapActivity && ((MapActivity) TestApp.screen(main)).googleMap != null);
        // The camera target must equal the station's coordinates within 1e-9 degrees.
        assertEquals(35.1760, ((MapActivity) TestApp.screen(main)).googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(33.3650, ((MapActivity) TestApp.screen(main)).googleMap.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void emptyRepliesListNothing() throws Exception {
        TestApp.stopApi();
        File empty = File.createTempFile("empty", ".json");
        empty.deleteOnExit();
        Files.writeString(empty.toPath(), "{}");
        // Assigned to TestApp.api so that the @After stopApi also kills this server.
        TestApp.api = new ProcessBuilder("node", "stubs/api/server.js", empty.getPath()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line.
        new BufferedReader(new InputStreamReader(TestApp.api.getInputStream())).readLine();

        // a stale station list is dropped
        prefs.edit().putString("StationsInfo", "{\"count\":\"1\",\"stations\":[{\"station_id\":\"9\",\"station_label\":\"Old\",\"available_bikes\":\"0\",\"lat\":\"1\",\"lng\":\"1\"}]}").commit();
        MainActivity main = TestApp.launch();
        main.findViewById(R.id.btn_stations).performClick();
        // An empty stations reply makes the app remove the saved list, so the key disappearing
        // marks that the reply was handled.
        TestApp.waitFor(() -> !prefs.contains("StationsInfo"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(((ListView) main.findViewById(R.id.stations_list)).getAdapter());

        // Each pair is a drawer item and the ListView id that its screen shows.
        for (int[] job : new int[][] {{R.id.nav_reservations, R.id.reservations_list}, {R.id.nav_rentals, R.id.rentals_list}}) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(job[0], 0);
            TestApp.waitFor(() -> main.findViewById(job[1]) != null && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertNull(((ListView) main.findViewById(job[1])).getAdapter());
        }
    }

    /**
     * Does not wait for the screen to load; callers follow this with firstRow.
     */
    private MainActivity open(int item) {
        MainActivity main = TestApp.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return main;
    }

    /**
     * Waits, within TestApp's 15 second limit, for the list view to exist and hold a child. It
     * returns the first child view, which is the top row on screen.
     */
    private static View firstRow(MainActivity main, int list) throws InterruptedException {
        TestApp.waitFor(() -> main.findViewById(list) != null && ((ListView) main.findViewById(list)).getChildCount() > 0);
        return ((ListView) main.findViewById(list)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A call to the API replacement, as another device of the same rider would make it. */
    private static String post(String path, String body) throws Exception {
        // Port 8765 is where the replacement server listens, and the credentials go as an HTTP
        // Basic header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bikeshare:bikeshare-pass".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a rejected call fails the test here instead
        // of returning text.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
