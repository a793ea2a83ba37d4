/*
 * Shows the app version for five seconds, then starts MainActivity and finishes. Meanwhile it
 * clears any stored latitude and longitude and asks for fine location permission. Once permission
 * is granted, it fills those keys from the last known fused location and from GPS and network
 * updates that pass an accuracy limit. gps_source records which source wrote them, and the last
 * accepted fix overwrites earlier ones. onDestroy cancels the pending switch and stops both
 * listeners.
 */
package gr.cytaza.eazymovandroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class SplashScreen extends AppCompatActivity {

    /**
     * Created only once permission is granted.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Provider states read when location collection starts and not updated afterwards.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;

    LocationListener locationListenerGps;
    LocationListener locationListenerNetwork;

    /**
     * Holds the delayed switch to MainActivity so onDestroy can cancel it.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features are requested before super.onCreate and setContentView, because they
        // must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        try {

            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView version_name = findViewById(R.id.version_name);
            // If the package lookup fails, the text keeps its layout value.
            version_name.setText("Version " + version);

        }

        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor prefsPrivateEditor = defaultSharedPreferences.edit();
        // Coordinates from an earlier run are cleared, so only fixes from this run are found;
        // commit finishes before any location callback can write.
        prefsPrivateEditor.remove("latitude");
        prefsPrivateEditor.remove("longitude");
        prefsPrivateEditor.commit();

        getGPSPermissions();

        // Fires after 5000 ms whether or not a fix was stored.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // This method will be executed once the timer is over
                Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 5000);

    }

    /**
     * With permission granted, three sources write the same keys: the last known fused fix once,
     * then repeated GPS and network updates, and whichever writes last wins. Request code 3 is the
     * one onRequestPermissionsResult checks.
     */
    public void getGPSPermissions() {
        // Try to get the location from Android

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Request permission
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};

            // Only requests permission here. onRequestPermissionsResult calls this method again
            // once the user grants it, and the else branch then starts location collection.
            requestPermissions(permissions, 3);

        }

        else {

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // When no fix is cached the location is null and nothing is stored; the listener is
            // bound to this activity, so it is dropped when the activity stops.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {

                                String longitude = String.valueOf(location.getLongitude());
                                String latitude = String.valueOf(location.getLatitude());

                                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                SharedPreferences.Editor prefsPrivateEditor = defaultSharedPreferences.edit();
                                prefsPrivateEditor.putString("longitude", longitude);
                                prefsPrivateEditor.putString("latitude", latitude);
                                prefsPrivateEditor.putString("gps_source", "Last location");
                                prefsPrivateEditor.apply();

                            }
                        }
                    });

            LocationManager locationManagerGps = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Both variables hold the same system service.
            LocationManager locationManagerNet = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            // Read once, so a provider enabled later is not registered.
            gps_enabled = locationManagerGps.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManagerNet.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            locationListenerNetwork = new LocationListener() {

                // One editor per listener is reused for every fix, and each apply writes its three
                // keys again.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor edit = sp.edit();

                @Override
                public void onLocationChanged(Location location) {

                    double accuracy = location.getAccuracy();

                    // getAccuracy returns 0 when no accuracy is known, so such fixes are skipped;
                    // network fixes must be under 30 m, so 25 passes and 30 does not.
                    if (accuracy != 0 && accuracy < 30) {

                        String longitude = String.valueOf(location.getLongitude());
                        String latitude = String.valueOf(location.getLatitude());

                        edit.putString("longitude", longitude);
                        edit.putString("latitude", latitude);
                        edit.putString("gps_source", "Network");
                        edit.apply();

                    }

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

            locationListenerGps = new LocationListener() {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor edit = sp.edit();

                @Override
                public void onLocationChanged(Location location) {

                    double accuracy = location.getAccuracy();

                    // GPS fixes are accepted below 35 m, slightly looser than network ones.
                    if (accuracy != 0 && accuracy < 35) {

                        String longitude = String.valueOf(location.getLongitude());
                        String latitude = String.valueOf(location.getLatitude());

                        edit.putString("longitude", longitude);
                        edit.putString("latitude", latitude);
                        edit.putString("gps_source", "GPS");
                        edit.apply();

                    }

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

            if (gps_enabled) {
                // Asks for updates about every 3500 ms with no minimum distance.
                locationManagerGps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3500, 0, locationListenerGps);
            }

            if (network_enabled) {
                locationManagerNet.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3500, 0, locationListenerNetwork);
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the one permission asked for; a denial leaves
        // coordinates unset and the splash still moves on.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getGPSPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A user who backs out within the 5 seconds does not get MainActivity, and the listeners,
        // which only serve the splash, stop with it.
        handler.removeCallbacksAndMessages(null);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The listeners are null when permission was never granted, so nothing is removed then.
        if (locationListenerGps != null) {
            locationManager.removeUpdates(locationListenerGps);
        }
        if (locationListenerNetwork != null) {
            locationManager.removeUpdates(locationListenerNetwork);
        }
    }

}
