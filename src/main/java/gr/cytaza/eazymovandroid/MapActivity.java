/*
 * Shows the main map screen of a bike rental app. It draws station geofence polygons and bike
 * markers from JSON strings kept in SharedPreferences, lets the user pick a bike to reserve or
 * rent, and switches the rental buttons to match the stored user and rental state. onCreateView
 * builds the screen, schedules a 20 s reload if no location has arrived, and starts a 1.5 s loop
 * that calls setButtons. Once the map is ready, it centers the camera, draws the polygons and
 * calls showBikesOnMap after 3 s. During an active rental, setButtons starts updateMyPosition's 5
 * s camera-follow loop on the same handler that onDestroy clears. Marker clicks store the chosen
 * bike in BikeToRentID and BikeToRentLabel for the rent and reserve buttons, and reserveBike posts
 * the reservation to the API.
 */
package gr.cytaza.eazymovandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/**
 * Relies on members of MyFragment that are not declared here: got_location, darkerColor,
 * setMargins, isNetworkAvailable and checkUserRentals. Every view touched after onCreateView is
 * looked up through getActivity(), so those code paths need the fragment to be attached.
 */
public class MapActivity extends MyFragment {

    /**
     * Hosted map view. It only follows the fragment lifecycle because onCreateView, onResume,
     * onPause, onDestroy and onLowMemory forward to it.
     */
    MapView mMapView;

    /**
     * Serial number and battery of the bike in the current rental. showBikesOnMap fills them when
     * a bike id matches the stored TheRentalBicycleID.
     */
    String active_bike_label;
    String active_bike_battery;

    /**
     * googleMap is assigned only in onMapReady, after the fine-location check passes.
     * showBikesOnMap and the follow loop use it without checking, so both depend on that
     * assignment having happened.
     */
    GoogleMap googleMap, map;
    /**
     * Camera-follow switch flipped by the location button. "1" lets updateMyPosition recenter on
     * each tick and "0" leaves the camera alone; it starts at "0" in every new fragment instance.
     */
    String update_position = "0";
    String checked_info = "0";
    /**
     * Guard that lets updateMyPosition start its loop at most once per fragment instance, even
     * though setButtons calls it every 1.5 s during a rental.
     */
    String checked_location = "0";

    /**
     * Main-thread handler shared by the setButtons loop and the follow loop, so onDestroy can
     * clear both with one call.
     */
    Handler handler;
    /**
     * Self-reposting task for the 1.5 s loop. It is kept in a field so that run() can post itself
     * again by name.
     */
    Runnable runnable;

    /**
     * Ids of drawn bikes whose battery is above 10. A tapped marker whose tag is in this list
     * shows the rent buttons instead of the not-available text.
     */
    List<String> available_bikes = new ArrayList<String>();

    /**
     * Set by the marker click listener and read by the reserve and rent buttons, so those buttons
     * rely on a marker having been tapped first.
     */
    String BikeToRentID;
    String BikeToRentLabel;
    /**
     * Overwritten in showBikesOnMap from the TheRentalBicycleID preference, with "-1" as the
     * default.
     */
    String TheRentalBicycleID;

    /**
     * geofences_json and bikes_json hold the parsed Geofences and BikesInfo preference strings
     * from the last time they were drawn.
     */
    JSONObject geofences_json;
    JSONObject stations_info_json;
    JSONObject bikes_json;
    /**
     * Zoom used by the follow loop. The start animation and the 3 s recenter use a literal 16
     * instead.
     */
    int zoom = 16;

    //on board data
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        // prepare data
        String colorPrim1 = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColor));
        // Slide backgrounds alternate between the two colors: odd slides use colorPrim1 and even
        // slides colorPrim2. The defaults are "#" plus the hex of the resource color. For example,
        // opaque 0xFF2196F3 becomes "#ff2196f3", which Color.parseColor reads back as #AARRGGBB.
        String colorPrim2 = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColorDarker));

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String current_color = SP.getString("ProjectColor", "");
        // A stored ProjectColor overrides both colors, passed through darkerColor with factors 1.2
        // and 1.3. If the stored value cannot be parsed, parseColor throws and the catch keeps the
        // resource defaults.
        if (current_color !=null) {
            try {
                colorPrim1 = "#" + Integer.toHexString(darkerColor(Color.parseColor(current_color), 1.2f, 1.0f));
                colorPrim2 = "#" + Integer.toHexString(darkerColor(Color.parseColor(current_color), 1.3f, 1.0f));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Each page takes a title, a text, a background color and the same drawable for both of
        // its image slots.
        PaperOnboardingPage slide1 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_01),
                getResources().getString(R.string.code_slide_text_01),
                Color.parseColor(colorPrim1),
                R.drawable.slide_01,
                R.drawable.slide_01
        );
        PaperOnboardingPage slide2 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_02),
                getResources().getString(R.string.code_slide_text_02),
                Color.parseColor(colorPrim2),
                R.drawable.slide_02,
                R.drawable.slide_02
        );
        PaperOnboardingPage slide3 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_03),
                getResources().getString(R.string.code_slide_text_03),
                Color.parseColor(colorPrim1),
                R.drawable.slide_03,
                R.drawable.slide_03
        );
        PaperOnboardingPage slide4 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_04),
                getResources().getString(R.string.code_slide_text_04),
                Color.parseColor(colorPrim2),
                R.drawable.slide_04,
                R.drawable.slide_04
        );
        PaperOnboardingPage slide5 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_05),
                getResources().getString(R.string.code_slide_text_05),
                Color.parseColor(colorPrim1),
                R.drawable.slide_05,
                R.drawable.slide_05
        );
        PaperOnboardingPage slide6 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_06),
                getResources().getString(R.string.code_slide_text_06),
                Color.parseColor(colorPrim2),
                R.drawable.slide_06,
                R.drawable.slide_06
        );

        PaperOnboardingPage slide7 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_07),
                getResources().getString(R.string.code_slide_text_07),
                Color.parseColor(colorPrim1),
                R.drawable.slide_07,
                R.drawable.slide_07
        );
        PaperOnboardingPage slide8 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_08),
                getResources().getString(R.string.code_slide_text_08),
                Color.parseColor(colorPrim2),
                R.drawable.slide_08,
                R.drawable.slide_08
        );

        PaperOnboardingPage slide9 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_09),
                getResources().getString(R.string.code_slide_text_09),
                Color.parseColor(colorPrim1),
                R.drawable.slide_09,
                R.drawable.slide_09
        );
        PaperOnboardingPage slide10 = new PaperOnboardingPage(
                getResources().getString(R.string.code_slide_10),
                getResources().getString(R.string.code_slide_text_10),
                Color.parseColor(colorPrim2),
                R.drawable.slide_10,
                R.drawable.slide_10
        );

        // The order of this list is the order in which the onboarding fragment shows the pages.
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(slide1);
        elements.add(slide2);
        elements.add(slide3);
        elements.add(slide4);
        elements.add(slide5);
        elements.add(slide6);
        elements.add(slide7);
        elements.add(slide8);
        elements.add(slide9);
        elements.add(slide10);
        return elements;
    }

    int strokeColor, fillColor;


    /**
     * Inflates the layout, starts the watchdog and the button loop, tints controls from
     * ProjectColor, wires the info and stations buttons, then sets up the map asynchronously. The
     * view is returned before the map is ready, so all polygons, markers and camera moves happen
     * later inside onMapReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hands the hosting activity to ApiHelper before anything else in this method runs.
        ApiHelper.setupContext(getActivity());
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.activity_map, container, false);

        //check if there are any active rentals... just in case
        checkUserRentals();


        // Resets the inherited location flag for this instance. The watchdog and setButtons treat
        // only "1" as having a location.
        got_location = "0";

        // Watchdog: after 20 s, if got_location is still not "1", the fragment replaces itself
        // with a fresh MapActivity. That new instance sets up its own 20 s check, so the reload
        // repeats every 20 s until a location arrives. Failures, such as the fragment no longer
        // being attached, are caught and printed.
        final Handler check_location_handler = new Handler();
        check_location_handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!got_location.equals("1")) {

                    try {
                        //reload map
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_fragment, new MapActivity());
                        transaction.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        }, 1000 * 20);


        // Toggles camera following: a green icon with "1" when on, a red icon with "0" when off.
        // The listener only flips the flag; updateMyPosition's loop reads it on each tick.
        ImageButton update_location = (ImageButton) rootView.findViewById(R.id.btn_update_location);
        update_location.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {


                if (update_position.equals("1")) {
                    update_location.setImageResource(R.drawable.updatepostionred);
                    update_position = "0";
                } else {
                    update_location.setImageResource(R.drawable.updatepostiongreen);
                    update_position = "1";
                }
            }
        });


        // Runs at once and then every 1500 ms. setButtons re-reads the rental and user preferences
        // each time, so button visibility catches up with changes stored elsewhere within 1.5 s.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    setButtons(got_location);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The repost sits outside the try, so a failing setButtons, for example while
                // detached, does not stop the loop. Only onDestroy's removeCallbacksAndMessages
                // ends it.
                handler.postDelayed(runnable, 1500);
            }
        };
        handler.post(runnable);


        // Built once per view, so the info button and the first-run auto-open share the same
        // onboarding fragment instance.
        final PaperOnboardingFragment onBoardingFragment = PaperOnboardingFragment.newInstance(getDataForOnboarding());


        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String current_color = SP.getString("ProjectColor", "");
        // Fallback polygon colors: an opaque red stroke, and the same RGB with a small alpha byte
        // for a translucent fill. ProjectColor replaces them through darkerColor, with factors
        // 1.0/1.0 for the stroke and 1.0/0.3 for the fill.
        strokeColor = 0xFFDE1002;
        fillColor = 0x2BDE1002;

        if (current_color !=null) {
            try {

                strokeColor = darkerColor(Color.parseColor(current_color), 1.0f, 1.0f);
                fillColor = darkerColor(Color.parseColor(current_color), 1.0f, 0.3f);

                //setup a color to buttons
                ImageButton btn_parking = rootView.findViewById(R.id.btn_parking);
                // The buttons get the raw ProjectColor. Because the stroke color is parsed first,
                // a bad color skips both the polygon colors and all of this button tinting.
                btn_parking.setBackgroundColor(Color.parseColor(current_color));
                Button btn_rental_done = rootView.findViewById(R.id.btn_rental_complete);
                btn_rental_done.setBackgroundColor(Color.parseColor(current_color));
                Button btn_rental_new = rootView.findViewById(R.id.btn_rental_new);
                btn_rental_new.setBackgroundColor(Color.parseColor(current_color));
                ImageButton btn_rental_new_qr = rootView.findViewById(R.id.btn_rental_new_qr);
                btn_rental_new_qr.setBackgroundColor(Color.parseColor(current_color));


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Three coordinate pairs stored as strings with "0" as the default: the project center,
        // the last stored device location, and a station picked on another screen.
        String CenterLat = SP.getString("ProjectLat", "0");
        String CenterLng = SP.getString("ProjectLng", "0");

        String current_lat = SP.getString("latitude", "0");
        String current_lng = SP.getString("longitude", "0");

        String check_station_lat = SP.getString("StationLat", "0");
        String check_station_lng = SP.getString("StationLng", "0");

        //onboarding info
        ImageButton info_btn = (ImageButton) rootView.findViewById(R.id.btn_info);
        // Shows the onboarding with add rather than replace, so the map stays underneath. Swiping
        // past either end replaces everything in the container with a new MapActivity. The
        // listeners are attached right after commit; commit only schedules the transaction, so
        // they are in place before any swipe.
        info_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.content_fragment, onBoardingFragment);
                transaction.commit();

                onBoardingFragment.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
                    @Override
                    public void onRightOut() {
                        // Probably, onboarding was completed, so replace by other fragment
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.content_fragment, new MapActivity());
                        transaction.commit();
                    }
                });

                onBoardingFragment.setOnLeftOutListener(new PaperOnboardingOnLeftOutListener() {
                    @Override
                    public void onLeftOut() {
                        // Probably, onboarding was completed, so replace by other fragment
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.content_fragment, new MapActivity());
                        transaction.commit();
                    }
                });
            }
        });

        //check if user has viewed all the basic slides on app start
        String ViewedInfo = SP.getString("ViewedInfo", "0");
        // First-run check. The flag is written before the click, so the slides open automatically
        // at most once until the preferences are cleared, even if the user leaves them early.
        if (ViewedInfo.equals("0")) {

            //set to viewed
            SharedPreferences.Editor editor = SP.edit();
            editor.putString("ViewedInfo", "1");
            editor.apply();

            //open slides
            info_btn.performClick();
        }

        //stations button
        ImageButton btn_stations = (ImageButton) rootView.findViewById(R.id.btn_stations);
        // Leaves the map for the stations screen. Because the container content is replaced, this
        // fragment goes through onDestroy and its loops stop.
        btn_stations.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new StationsActivity());
                transaction.commit();
            }
        });

        // Picks the start target by priority: a selected station, else the stored own location,
        // else the project center. A pair counts only if neither value is the string "0". For
        // example, latitude "35.1" with longitude "0" falls through to the next choice. If every
        // pair is at its default, the camera aims at 0,0.
        LatLng position_to_show;

        //set the position to center at start (a selected station, our own location, or the project center if we don't have coordinates yet)
        if ((!check_station_lat.equals("0")) && (!check_station_lng.equals("0"))) {
            position_to_show = new LatLng(Double.parseDouble(check_station_lat), Double.parseDouble(check_station_lng));
        } else if ((!current_lat.equals("0")) && (!current_lng.equals("0"))) {
            position_to_show = new LatLng(Double.parseDouble(current_lat), Double.parseDouble(current_lng));
        } else {
            position_to_show = new LatLng(Double.parseDouble(CenterLat), Double.parseDouble(CenterLng));
        }

        // The MapView must receive onCreate with the saved state before any other use.
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);

        // Resumed right away, so the map starts rendering during view creation; the fragment's own
        // onResume forwards to it again later.
        mMapView.onResume();

        try {
            // Initializes the Maps SDK so that factories such as BitmapDescriptorFactory work. A
            // failure here is only printed.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {

                // Without fine location, the screen is replaced by UserActivity and nothing below
                // runs, so no polygons, bikes or camera moves happen.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new UserActivity());
                    transaction.commit();
                } else {
                    googleMap = mMap;

                    // Move the "my location" button
                    int zoom_offset = 0;
                    // Repositions the built-in my-location button. It looks up view id 1 inside
                    // the map view, steps to that view's parent, and takes the parent's child with
                    // id 2. Both lookups must return a view whose params are RelativeLayout
                    // params, or this chain and the cast below throw.
                    android.view.View locationButton = ((android.view.View) mMapView.findViewById(
                            1).
                            getParent()).
                            findViewById(2);
                    // and place it on the bottom left
                    android.widget.RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                    // position on left bottom
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    // Clears the top and right alignment, then pins the button bottom-left with a
                    // 20 px margin on every side.
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, android.widget.RelativeLayout.TRUE);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, android.widget.RelativeLayout.TRUE);

                    zoom_offset = 20;
                    rlp.setMargins(zoom_offset, zoom_offset, zoom_offset, zoom_offset);

                    // setMyLocationEnabled needs a location permission. This guard returns early
                    // only when both fine and coarse location are denied.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    googleMap.setMyLocationEnabled(true);
                    // Zoom is clamped to 7..19, and the map takes its look from the raw style_json
                    // resource.
                    googleMap.setMaxZoomPreference(19.0f);
                    googleMap.setMinZoomPreference(7.0f);
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));


                    // Flies to the chosen start target at zoom 16 over 2000 ms. No callback is
                    // passed, so nothing waits for the animation to finish.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(position_to_show).zoom(16).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                    //get the geofences
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Expected to hold JSON with a count and a geofences array of points carrying
                    // station_id, lat and lng. The default "0" is not a JSON object, so the parse
                    // below throws and no polygons are drawn.
                    String Geofences = SP.getString("Geofences", "0");
                    Log.wtf("Geofences", Geofences);

                    // Three seconds after the map is ready, re-reads the stored location, which
                    // may have been updated in the meantime. A selected station wins: the camera
                    // stays where the start animation put it, and StationLat/StationLng are reset
                    // to "0" so the station focus is used only once. Otherwise, with a stored
                    // location, the camera flies there at zoom 16.
                    new android.os.Handler().postDelayed(new Runnable() {
                                                             public void run() {

                                                                 try {

                                                                     LatLng user_position = new LatLng(0, 0);
                                                                     SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                                                     String current_lat = SP.getString("latitude", "0");
                                                                     String current_lng = SP.getString("longitude", "0");

                                                                     // check_station_lat/lng are the values captured when
                                                                     // the view was created, not a fresh read.
                                                                     if ((!check_station_lat.equals("0")) && (!check_station_lng.equals("0"))) {
                                                                         user_position = new LatLng(Double.parseDouble(check_station_lat),Double.parseDouble(check_station_lng));

                                                                         SharedPreferences.Editor editor = SP.edit();
                                                                         editor.putString("StationLat", "0");
                                                                         editor.putString("StationLng", "0");
                                                                         editor.apply();

                                                                     } else if ((!current_lat.equals("0")) && (!current_lng.equals("0"))) {

                                                                         user_position = new LatLng(Double.parseDouble(current_lat), Double.parseDouble(current_lng));

                                                                         CameraPosition cameraPosition = new CameraPosition.Builder().target(user_position).zoom(16).build();
                                                                         googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);


                                                                     }
                                                                 } catch (Exception ex) {
                                                                     ex.printStackTrace();
                                                                 }

                                                             }
                                                         },
                            1000 * 3);

                    // Turns the flat point list into one polygon per run of consecutive entries
                    // with the same station_id. A station's points must be contiguous, because a
                    // station that appears again later starts a new run and gets its own polygon.
                    // start_index marks the open run's first point, and end_index equals i at each
                    // check because it is incremented at the end of every pass.
                    try {
                        geofences_json = new JSONObject(Geofences);

                        // Empty until the first entry, which then becomes the open run's station.
                        String current_station_id = "";
                        String lat_, lng_;
                        int start_index = 0;
                        int end_index = 0;

                        // count is re-parsed on every pass and must not exceed the array length,
                        // or getJSONObject throws and the remaining points are not drawn.
                        for (int i = 0; i < Integer.parseInt(geofences_json.getString("count")); i++) {

                            //check if we have a station with several geofences as markers
                            String station_id = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("station_id");
                            lat_ = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lat");
                            lng_ = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lng");

                            if (current_station_id.equals("")) {
                                current_station_id = station_id;
                            }

                            // A run closes when the station changes, taking points
                            // start_index..i-1, or on the last entry. Example with ids A,A,B,B: at
                            // i=2 the change draws A from points 0 and 1, then start_index becomes
                            // 2 and B opens. At i=3, the last entry and still B, geofence_count is
                            // 1, so the array gets 2 slots: point 2 fills slot 0 and point 3 fills
                            // slot 1.
                            if ((!station_id.equals(current_station_id)) || (i == Integer.parseInt(geofences_json.getString("count")) - 1)) {

                                Double min_lat = 99.9;
                                Double max_lat = 0.0;
                                Double min_lng = 99.9;
                                Double max_lng = 0.0;

                                //if the new polygon is different from the current one OR this is the last loop, we have to create the polygon

                                int geofence_count = end_index - start_index;
                                LatLng[] coordinates = new LatLng[geofence_count];

                                // On the last entry of the current station the array gets one
                                // extra slot, because that entry (at end_index) has not been added
                                // to the run yet. Example: ids A,A,A,B,B with count 5 close A as
                                // points 0..2 at i=3, then close B as point 3 plus point 4 at i=4.
                                if (i == Integer.parseInt(geofences_json.getString("count")) - 1 && station_id.equals(current_station_id)) {
                                    coordinates = new LatLng[geofence_count + 1];
                                }

                                // Copies the run's points into the array at offsets relative to
                                // start_index.
                                for (int m = start_index; m < end_index; m++) {

                                    lat_ = geofences_json.getJSONArray("geofences").getJSONObject(m).getString("lat");
                                    lng_ = geofences_json.getJSONArray("geofences").getJSONObject(m).getString("lng");

                                    if (Double.parseDouble(lat_) < min_lat) {
                                        min_lat = Double.parseDouble(lat_);
                                    }
                                    if (Double.parseDouble(lng_) < min_lng) {
                                        min_lng = Double.parseDouble(lng_);
                                    }
                                    if (Double.parseDouble(lat_) > max_lat) {
                                        max_lat = Double.parseDouble(lat_);
                                    }
                                    if (Double.parseDouble(lng_) > max_lng) {
                                        max_lng = Double.parseDouble(lng_);
                                    }

                                    coordinates[m - start_index] = new LatLng(Double.parseDouble(lat_), Double.parseDouble(lng_));

                                }

                                // Appends the final entry, which belongs to the open run but lies
                                // at end_index, just outside start_index..end_index.
                                if (i == Integer.parseInt(geofences_json.getString("count")) - 1 && station_id.equals(current_station_id)) {
                                    lat_ = geofences_json.getJSONArray("geofences").getJSONObject(end_index).getString("lat");
                                    lng_ = geofences_json.getJSONArray("geofences").getJSONObject(end_index).getString("lng");
                                    coordinates[geofence_count] = new LatLng(Double.parseDouble(lat_), Double.parseDouble(lng_));
                                }

                                //draw the polygon

                                googleMap.addPolygon(new PolygonOptions()
                                        .add(coordinates)
                                        .strokeColor(strokeColor)
                                        .strokeWidth(5)
                                        .fillColor(fillColor));

                                // The next run starts at the point that caused the change, under
                                // that point's station id.
                                start_index = end_index;
                                current_station_id = station_id;


                                IconGenerator clusterIconGenerator = new IconGenerator(getContext());
                                clusterIconGenerator.setColor(getContext().getResources().getColor(R.color.appMainColor));
                                clusterIconGenerator.setTextAppearance(R.style.iconGenText);

                            }

                            // Counts the current entry into the open run.
                            end_index++;

                        }
                    } catch (Exception ex) {
                        // A bad count, a missing key or an unparsable coordinate stops drawing at
                        // that point. Polygons already added stay on the map.
                        ex.printStackTrace();
                    }


                    //show the available/rented bikes
                    new android.os.Handler().postDelayed(new Runnable() {
                                                             public void run() {

                                                                 // Bikes are drawn 3 s after map setup. googleMap was
                                                                 // assigned earlier in onMapReady, so showBikesOnMap
                                                                 // can use it directly.
                                                                 showBikesOnMap();

                                                             }
                                                         },
                            1000 * 3);

                }
            }
        });

        return rootView;

    }



    /**
     * Reads BikesInfo, which holds a count and a bikes array. It fills the info panel for the
     * rented bike, adds a marker for each bike with status 2, 4, 5 or 6 and a position, then
     * installs the marker and map click listeners. Everything sits in one try, so any exception
     * aborts the remaining bikes and skips the listeners. Examples are the default "0" not parsing
     * as JSON, or a non-numeric battery.
     */
    public void showBikesOnMap() {

        try {
            //get the available/rented bikes
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String BikesInfo = SP.getString("BikesInfo", "0");


            bikes_json = new JSONObject(BikesInfo);

            // Expects count to be no larger than the bikes array, so each index i can be read.
            for (int i = 0; i < Integer.parseInt(bikes_json.getString("count")); i++) {

                String bike_status = bikes_json.getJSONArray("bikes").getJSONObject(i).getString("bicycle_status");
                String bike_id = bikes_json.getJSONArray("bikes").getJSONObject(i).getString("bicycle_id");

                // Read inside the loop, so every bike is compared with the same stored value; it
                // defaults to "-1".
                TheRentalBicycleID = SP.getString("TheRentalBicycleID", "-1");

                // For the rented bike, the panel shows its serial number, its battery with a
                // percent sign, and the charge text, whatever its status.
                if (bike_id.equals(TheRentalBicycleID)) {
                    active_bike_label = bikes_json.getJSONArray("bikes").getJSONObject(i).getString("bicycle_sn");
                    active_bike_battery = bikes_json.getJSONArray("bikes").getJSONObject(i).getString("bicycle_battery");


                    TextView bike_info_text_label = (TextView) getActivity().findViewById(R.id.bike_number);
                    bike_info_text_label.setText(active_bike_label);

                    TextView bike_info_text_battery = (TextView) getActivity().findViewById(R.id.bike_battery);
                    bike_info_text_battery.setText(active_bike_battery + "%");

                    TextView bike_info_text_charge = (TextView) getActivity().findViewById(R.id.bike_charge);
                    bike_info_text_charge.setText(getResources().getString(R.string.charge_step_text));

                }


                // Only these status codes are drawn. Other bikes get no marker and can never be
                // tapped.
                if ((bike_status.equals("2")) || (bike_status.equals("4")) || (bike_status.equals("5")) || (bike_status.equals("6"))) {

                    String bike_label = bikes_json.getJSONArray("bikes").getJSONObject(i).getString("bicycle_sn");
                    String bike_lat = bikes_json.getJSONArray("bikes").getJSONObject(i).getString("lat");
                    String bike_lng = bikes_json.getJSONArray("bikes").getJSONObject(i).getString("lng");
                    String bike_battery = bikes_json.getJSONArray("bikes").getJSONObject(i).getString("bicycle_battery");

                    // Bikes with an empty lat or lng get no marker, yet the battery check further
                    // down still runs for them.
                    if (!bike_lat.equals("") & !bike_lng.equals("")) {

                        IconGenerator clusterIconGenerator = new IconGenerator(getContext());
                        clusterIconGenerator.setColor(getContext().getResources().getColor(R.color.appMainColor));
                        clusterIconGenerator.setTextAppearance(R.style.iconGenText);

                        int height = 74;
                        int width = 62;
                        BitmapDrawable bitmapdraw = null;

                        // A battery above 10 uses the normal marker, and 10 or below the yellow
                        // one. For example, "10" gives yellow and "11" the normal icon. A
                        // non-numeric battery throws here.
                        if (Integer.parseInt(bike_battery) > 10) {
                            bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.bike_marker);
                        } else {
                            bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.bike_marker_yellow);
                        }
                        Bitmap b = bitmapdraw.getBitmap();

                        // Scaled to a fixed 62x74 px bitmap without filtering. The anchor comes
                        // from a default IconGenerator.
                        Bitmap smallMarker = Bitmap.createScaledBitmap(b, width, height, false);


                        //add a marker
                        MarkerOptions markerOptions = new MarkerOptions()
                                .title(bike_label)
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                .position(new LatLng(Double.parseDouble(bike_lat), Double.parseDouble(bike_lng)))
                                .snippet(bike_battery)
                                .anchor(clusterIconGenerator.getAnchorU(), clusterIconGenerator.getAnchorV());

                        // The tag carries the bike id, which the click listener checks against
                        // available_bikes and copies into BikeToRentID. The title and snippet
                        // carry the serial number and the battery.
                        Marker rental_marker = googleMap.addMarker(markerOptions);
                        rental_marker.setTag(bike_id);
                    }


                    // Low-battery bikes are shown but left out of the rentable list, so tapping
                    // them shows the not-available text.
                    if (Integer.parseInt(bike_battery) > 10) {
                        available_bikes.add(bike_id);
                    }
                }
            }

            //on marker click, show the bike's info window
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                // Shows the rent row for rentable bikes and the not-available text otherwise.
                // Fills the panel from the marker's title and snippet, remembers the bike for the
                // rent and reserve buttons, and pushes the side icons down by 200. Returning true
                // consumes the click, so the map skips its default behaviour of centering on the
                // marker and opening an info window.
                @Override
                public boolean onMarkerClick(Marker marker) {

                    // if the marker is in the list of available bikes
                    if (available_bikes.contains(marker.getTag())) {

                        LinearLayout bike_buttons = (LinearLayout) getActivity().findViewById(R.id.btn_rent_row);
                        bike_buttons.setVisibility(View.VISIBLE);

                        TextView not_available = (TextView) getActivity().findViewById(R.id.not_available);
                        not_available.setVisibility(View.GONE);

                    } else {
                        LinearLayout bike_buttons = (LinearLayout) getActivity().findViewById(R.id.btn_rent_row);
                        bike_buttons.setVisibility(View.GONE);

                        TextView not_available = (TextView) getActivity().findViewById(R.id.not_available);
                        not_available.setVisibility(View.VISIBLE);
                    }

                    TextView bike_info_text_label = (TextView) getActivity().findViewById(R.id.bike_number);
                    bike_info_text_label.setText(marker.getTitle());

                    TextView bike_info_text_battery = (TextView) getActivity().findViewById(R.id.bike_battery);
                    bike_info_text_battery.setText(marker.getSnippet() + "%");

                    TextView bike_info_text_charge = (TextView) getActivity().findViewById(R.id.bike_charge);
                    bike_info_text_charge.setText(getResources().getString(R.string.charge_step_text));

                    // The tag was set to a String in the marker loop above, so this cast holds for
                    // every marker added here.
                    BikeToRentID = (String) marker.getTag();
                    BikeToRentLabel = marker.getTitle();

                    LinearLayout bike_info = (LinearLayout) getActivity().findViewById(R.id.bike_info);
                    bike_info.setVisibility(View.VISIBLE);

                    ConstraintLayout SideIcons = (ConstraintLayout) getActivity().findViewById(R.id.side_icons);
                    setMargins(SideIcons, 0, 200, 0, 0);


                    return true;
                }
            });

            //on map click, hide the bike info window
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                // During an active rental, when TheRentalID is neither "0" nor "-1", the panel
                // stays open and the side icons stay pushed down. Otherwise the panel is hidden
                // and the side icons return to a zero top margin.
                @Override
                public void onMapClick(LatLng point) {

                    try {
                        // SP is the preferences object captured from showBikesOnMap, and the
                        // rental id is read fresh on each click.
                        String TheRentalID = SP.getString("TheRentalID", "-1");

                        if ((!TheRentalID.equals("0")) && (!TheRentalID.equals("-1"))) {


                            ConstraintLayout SideIcons = (ConstraintLayout) getActivity().findViewById(R.id.side_icons);
                            setMargins(SideIcons, 0, 200, 0, 0);
                        } else {
                            LinearLayout bike_info = (LinearLayout) getActivity().findViewById(R.id.bike_info);
                            bike_info.setVisibility(View.GONE);

                            ConstraintLayout SideIcons = (ConstraintLayout) getActivity().findViewById(R.id.side_icons);
                            setMargins(SideIcons, 0, 0, 0, 0);
                        }
                    } catch (Error e) {
                        e.printStackTrace();
                    }

                }
            });


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //move the camera periodically to follow the user's location
    public void updateMyPosition(final Context context) {

        // setButtons calls this on every 1.5 s tick during a rental, and the flag lets only the
        // first call schedule the loop. The loop first runs after 100 ms and then every 5000 ms.
        if (checked_location.equals("0")) {

            checked_location = "1";

            // The setButtons loop's handler, so that onDestroy stops this loop with that one.
            final Handler position_handler = handler;
            position_handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {


                        // Re-reads latitude and longitude on every tick, so the camera follows
                        // whatever location was stored last. A "0" in either value means there is
                        // no location yet.
                        if (update_position.equals("1")) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                            String current_lat = SP.getString("latitude", "0");
                            String current_lng = SP.getString("longitude", "0");

                            if ((!current_lat.equals("0")) && (!current_lng.equals("0"))) {
                                LatLng user_position = new LatLng(Double.parseDouble(current_lat), Double.parseDouble(current_lng));

                                //animate the cam to follow us
                                CameraPosition cameraPosition_2 = new CameraPosition.Builder().target(user_position).zoom(zoom).build();
                                // The 2000 ms animation fits inside the 5000 ms tick, so follow
                                // animations do not overlap.
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition_2), 2000, null);
                            }

                        }

                    } catch (Error e) {
                        e.printStackTrace();
                    }

                    // Reposted outside the try, so a failed tick still schedules the next one.
                    // While following is off, the loop keeps running and only skips the camera
                    // move.
                    position_handler.postDelayed(this, 5000);
                }
            }, 100);
        }

    }

    /**
     * Decides which rental controls are visible from the stored user and rental state, then
     * re-attaches the click listeners of the reserve, rent, complete and two new-rental buttons.
     * It runs every 1.5 s, and setOnClickListener replaces the previous listener, so repeated
     * calls do not pile up handlers. The parameter shadows the inherited got_location field.
     */
    public void setButtons(String got_location) {
        //set the buttons (rent, complete order etc)
        //check if we have an active rental
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String TheRentalID = SP.getString("TheRentalID", "-1");
        String UserID = SP.getString("UserID", "0");
        String UserPaymentVerified = SP.getString("UserPaymentVerified", "0");
        String UserMobileVerified = SP.getString("UserMobileVerified", "0");

        // An unverified user (no UserID, or payment or mobile not verified) gets the same layout
        // as "no rental yet": every rental control and the follow toggle are hidden, and the
        // searching animation is shown.
        if ((UserID.equals("0")) || (UserPaymentVerified.equals("0")) || (UserMobileVerified.equals("0"))) {

            //complete rental button
            Button btn_complete = (Button) getActivity().findViewById(R.id.btn_rental_complete);
            btn_complete.setVisibility(View.GONE);
            //new rental button
            Button btn_new_rental = (Button) getActivity().findViewById(R.id.btn_rental_new);
            btn_new_rental.setVisibility(View.GONE);

            LinearLayout btn_row = (LinearLayout) getActivity().findViewById(R.id.bike_buttons);
            btn_row.setVisibility(View.GONE);

            //qr code reader
            ImageButton btn_qr_new_rental = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
            btn_qr_new_rental.setVisibility(View.GONE);

            //parking button
            ImageButton btn_parking = (ImageButton) getActivity().findViewById(R.id.btn_parking);
            btn_parking.setVisibility(View.GONE);

            GifTextView search_location = (GifTextView) getActivity().findViewById(R.id.search_location);
            search_location.setVisibility(View.VISIBLE);

            ImageButton btn_update_my_location = (ImageButton) getActivity().findViewById(R.id.btn_update_location);
            btn_update_my_location.setVisibility(View.GONE);

        } else {

            // With a location, TheRentalID selects one of three layouts. While got_location is not
            // "1", a verified user's controls keep whatever state they already had.
            if (got_location.equals("1")) {

                // "-1" means no rental is known yet, so the controls stay hidden behind the search
                // animation.
                if (TheRentalID.equals("-1")) { //we don't have a rental yet

                    //complete rental button
                    Button btn_complete = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                    btn_complete.setVisibility(View.GONE);
                    //new rental button
                    Button btn_new_rental = (Button) getActivity().findViewById(R.id.btn_rental_new);
                    btn_new_rental.setVisibility(View.GONE);

                    LinearLayout btn_row = (LinearLayout) getActivity().findViewById(R.id.bike_buttons);
                    btn_row.setVisibility(View.GONE);

                    //qr code reader
                    ImageButton btn_qr_new_rental = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                    btn_qr_new_rental.setVisibility(View.GONE);

                    //parking button
                    ImageButton btn_parking = (ImageButton) getActivity().findViewById(R.id.btn_parking);
                    btn_parking.setVisibility(View.GONE);

                    GifTextView search_location = (GifTextView) getActivity().findViewById(R.id.search_location);
                    search_location.setVisibility(View.VISIBLE);

                    ImageButton btn_update_my_location = (ImageButton) getActivity().findViewById(R.id.btn_update_location);
                    btn_update_my_location.setVisibility(View.GONE);
                } else if (TheRentalID.equals("0")) { //we are done, show new rental button

                    //complete rental button
                    Button btn_complete = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                    // "0" means the last rental is finished, so the new-rental button, the QR
                    // button and their row are shown.
                    btn_complete.setVisibility(View.GONE);
                    //new rental button
                    Button btn_new_rental = (Button) getActivity().findViewById(R.id.btn_rental_new);
                    btn_new_rental.setVisibility(View.VISIBLE);

                    LinearLayout btn_row = (LinearLayout) getActivity().findViewById(R.id.bike_buttons);
                    btn_row.setVisibility(View.VISIBLE);

                    //qr code reader
                    ImageButton btn_qr_new_rental = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                    btn_qr_new_rental.setVisibility(View.VISIBLE);

                    //parking button
                    ImageButton btn_parking = (ImageButton) getActivity().findViewById(R.id.btn_parking);
                    btn_parking.setVisibility(View.GONE);

                    GifTextView search_location = (GifTextView) getActivity().findViewById(R.id.search_location);
                    search_location.setVisibility(View.GONE);

                    ImageButton btn_update_my_location = (ImageButton) getActivity().findViewById(R.id.btn_update_location);
                    btn_update_my_location.setVisibility(View.GONE);
                } else {

                    //complete rental button
                    Button btn_complete = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                    // Any other id is an active rental. Only the complete button and the follow
                    // toggle show, the bike panel stays open with the side icons pushed down, and
                    // the follow loop is started once through updateMyPosition.
                    btn_complete.setVisibility(View.VISIBLE);
                    //new rental button
                    Button btn_new_rental = (Button) getActivity().findViewById(R.id.btn_rental_new);
                    btn_new_rental.setVisibility(View.GONE);

                    LinearLayout btn_row = (LinearLayout) getActivity().findViewById(R.id.bike_buttons);
                    btn_row.setVisibility(View.GONE);

                    //qr code reader
                    ImageButton btn_qr_new_rental = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                    btn_qr_new_rental.setVisibility(View.GONE);

                    //parking button
                    ImageButton btn_parking = (ImageButton) getActivity().findViewById(R.id.btn_parking);
                    btn_parking.setVisibility(View.GONE);

                    GifTextView search_location = (GifTextView) getActivity().findViewById(R.id.search_location);
                    search_location.setVisibility(View.GONE);

                    ImageButton btn_update_my_location = (ImageButton) getActivity().findViewById(R.id.btn_update_location);
                    btn_update_my_location.setVisibility(View.VISIBLE);

                    LinearLayout bike_info = (LinearLayout) getActivity().findViewById(R.id.bike_info);
                    bike_info.setVisibility(View.VISIBLE);

                    ConstraintLayout SideIcons = (ConstraintLayout) getActivity().findViewById(R.id.side_icons);
                    setMargins(SideIcons, 0, 200, 0, 0);

                    updateMyPosition(getContext());
                }
            }
        }


        //reserve button
        Button btn_reserve = (Button) getActivity().findViewById(R.id.btn_reserve_bike);
        // Reserves the bike chosen by the last marker click.
        btn_reserve.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                reserveBike(BikeToRentID);

            }
        });

        Button btn_rent = (Button) getActivity().findViewById(R.id.btn_rent_bike);
        btn_rent.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // Saves the chosen bike as BikeLabel and BikeID before switching to
                // CompleteNewRentalActivity. The toString() calls need a marker to have been
                // clicked, so that both fields are set.
                SharedPreferences.Editor editor = SP.edit();
                editor.putString("BikeLabel", BikeToRentLabel.toString());
                editor.putString("BikeID", BikeToRentID.toString());
                editor.apply();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new CompleteNewRentalActivity());
                transaction.commit();
            }
        });

        //close rental button
        Button btn_complete = (Button) getActivity().findViewById(R.id.btn_rental_complete);
        // Only shows instructions on how to complete the rental and closes them after 25 s; this
        // button sends no request.
        btn_complete.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                alertDialog.setTitle(getResources().getString(R.string.activity_how_to_complete_label));
                alertDialog.setMessage(getResources().getString(R.string.activity_how_to_complete));
                alertDialog.setIcon(R.drawable.rent);

                alertDialog.show();
                new android.os.Handler().postDelayed(new Runnable() {
                                                         public void run() {
                                                             alertDialog.dismiss();
                                                         }
                                                     },
                        1000 * 25);
            }
        });

        //start new rental QR reader
        ImageButton btn_qr_new_rental = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
        // Both new-rental buttons behave alike. Without camera permission, this handler only
        // requests it with code 12345; with it, the screen switches to QrScanActivity.
        btn_qr_new_rental.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                //check camera permission
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                } else {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new QrScanActivity());
                    transaction.commit();
                }
            }
        });

        //start new rental
        Button btn_new_rental = (Button) getActivity().findViewById(R.id.btn_rental_new);
        // Same flow as the QR icon above.
        btn_new_rental.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                //check camera permission
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                } else {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new QrScanActivity());
                    transaction.commit();
                }
            }
        });
    }


    /**
     * Posts a reservation for the given bike id and reports the result in a dialog. When
     * isNetworkAvailable() is false it does nothing at all, not even show a message.
     */
    public void reserveBike(String bike_id_to_reserve) {

        if (isNetworkAvailable()) {

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String ProjectID = SP.getString("ProjectID", "0");
            String UserID = SP.getString("UserID", "0");


            // Blocking progress dialog. The success and the error listener each dismiss it first.
            final ProgressDialog progress_dialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                    getResources().getString(R.string.code_please_wait));

            // The base URL comes from SecurePreferences, and the bike id is appended as the last
            // path segment.
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/reserve/" + bike_id_to_reserve;

            // The body carries the project and user ids read above, each "0" when not stored. A
            // put failure is only printed, and the request is still sent.
            JSONObject object = new JSONObject();
            try {

                object.put("project_id", ProjectID);
                object.put("biker_id", UserID);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Volley delivers both listeners on the main thread, so they can touch dialogs and
            // fragments directly.
            JsonObjectRequest jsonObject_req = new JsonObjectRequest(
                    Request.Method.POST, url, object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress_dialog.dismiss();
                            try {

                                // Parsing json object response
                                String reserve_count = response.getString("count");

                                // Any count other than "0" means the reservation was created. A
                                // response without a count throws; the catch only prints it, and
                                // no dialog appears.
                                if (!reserve_count.equals("0")) {
                                    //the post was successful
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                                    //prepare the alter dialog
                                    alertDialog.setTitle(getResources().getString(R.string.reservation_created));
                                    alertDialog.setMessage(getResources().getString(R.string.reservation_created_text));
                                    alertDialog.setIcon(R.drawable.rent);

                                    // After 5 s the dialog closes and the map is rebuilt as a new
                                    // MapActivity, so markers and buttons are redrawn from the
                                    // stored preferences.
                                    alertDialog.show();
                                    //dismiss the dialog in 5 secs and reload the map
                                    new android.os.Handler().postDelayed(
                                            new Runnable() {
                                                public void run() {
                                                    alertDialog.dismiss();

                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                    transaction.replace(R.id.content_fragment, new MapActivity());
                                                    transaction.commit();

                                                }
                                            },
                                            5000);


                                } else {
                                    //the post was not successful

                                    // Parsing json object response
                                    if (response.has("error")) {

                                        // Error codes 1 to 4 each map to their own message. Any
                                        // other code leaves the message blank but still shows the
                                        // dialog, and a response without an error key shows
                                        // nothing.
                                        String error_code = response.getString("error");
                                        String error_message = "";


                                        if (error_code.equals("1")) {
                                            error_message = getResources().getString(R.string.reserve_error_1);

                                        } else if (error_code.equals("2")) {
                                            error_message = getResources().getString(R.string.reserve_error_2);

                                        } else if (error_code.equals("3")) {
                                            error_message = getResources().getString(R.string.reserve_error_3);
                                        } else if (error_code.equals("4")) {
                                            error_message = getResources().getString(R.string.reserve_error_4);
                                        }

                                        // Closes on its own after 10 s, and the map is not
                                        // reloaded.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

                                        //prepare the alter dialog
                                        alertDialog.setTitle(getResources().getString(R.string.not_available));
                                        alertDialog.setMessage(error_message);
                                        alertDialog.setIcon(R.drawable.rent);

                                        alertDialog.show();
                                        //dismiss the dialog in 10 secs
                                        new android.os.Handler().postDelayed(
                                                new Runnable() {
                                                    public void run() {
                                                        alertDialog.dismiss();

                                                    }
                                                },
                                                10000);
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures show a generic network error through
                    // LoginActivity.showFailure.
                    progress_dialog.dismiss();
                    // Error handling
                    LoginActivity.showFailure(getActivity(), R.string.not_available, R.string.code_error_network);
                    error.printStackTrace();

                }
            }) {

                // Every attempt sends Basic credentials: "Basic " plus the Base64 of
                // username:password from ApiHelper, encoded with NO_WRAP so the header stays on
                // one line.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Basic Authentication
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic "
                            + Base64.encodeToString((ApiHelper.getAPI_username() + ":"+ApiHelper.getAPI_password())
                            .getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            //no retries
            jsonObject_req.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The request has a 20000 ms timeout and 0 retries, so a timed-out reservation POST is
            // sent only once.
            jsonObject_req.setTag(this);
            // Tagged with this fragment so the queue can drop it through cancelAll(this), then
            // added to ApiHelper's shared request queue.
            ApiHelper.getRequestQueue(getContext()).add(jsonObject_req);

        }
    }


    /**
     * MapView needs each lifecycle call forwarded from its host, so this and the overrides below
     * pass on resume, pause, destroy and low memory.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * Pauses map rendering together with the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Stops the 1.5 s setButtons loop and the follow loop, and releases the map view; the
            // try covers a handler or view that was never created.
            handler.removeCallbacksAndMessages(null);
            mMapView.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Passes the low-memory signal on, so the map can release what it holds.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
