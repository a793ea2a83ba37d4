/*
 * Base fragment that prepares a screen of the bike rental app. On creation it resets the stored
 * rental id, starts location listeners, shows a blocking dialog for disabled users and styles the
 * drawer header from cached project and user data. It then fetches geofences and bikes. Each
 * network method reads the base URL from SecurePreferences "api_url", sends JSON with Basic auth
 * from ApiHelper, allows a 20 s timeout with no retry, and caches the result in the default
 * SharedPreferences. Location listeners write coordinates into those same preferences, and
 * checkLocation polls them. onDestroy must run to stop the listeners and cancel queued requests.
 */
package gr.cytaza.eazymovandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.navigation.NavigationView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The name checks in onCreate only match when the runtime class is a subclass whose simple name
 * contains texts such as "MapActivity", so this class is meant to be extended by each screen.
 */
public class MyFragment extends Fragment {

    public static final String TAG = MyFragment.class.getSimpleName();
    public static View view;
    private final static int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;
    private final static int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 2;
    /**
     * Request code passed with the fine-location prompt in getGPSPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 3;
    /**
     * Both listeners are created only in the permission-granted branch of getGPSPermissions and
     * stay null otherwise, which is why onDestroy tests them before removing updates.
     */
    LocationListener locationListenerGps;
    LocationListener locationListenerNetwork;
    private static final long SCAN_PERIOD = 10000;
    /**
     * Snapshots of provider state taken in getGPSPermissions; they are not refreshed when the user
     * changes settings later.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * got_location flips from "0" to "1" on the first accepted fix from either listener, and
     * nothing in this class sets it back.
     */
    String got_location = "0", deviceID;

    private Handler mHandler;

    /**
     * Takes margins in dp and converts each to pixels before applying them, truncating the result:
     * at density 1.5, 3 dp gives 4.5 and becomes 4 px. If the view's layout params do not support
     * margins, the call does nothing. requestLayout is needed so the new margins take effect on
     * the next layout pass.
     */
    public void setMargins (View v, int l, int t, int r, int b) {
        l=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l, getResources().getDisplayMetrics());
        t=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t, getResources().getDisplayMetrics());
        r=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r, getResources().getDisplayMetrics());
        b=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b, getResources().getDisplayMetrics());
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Scales the three colour channels by brightness_ratio and the alpha channel by alpha_ratio,
     * truncating each product. Example: 0xFF804020 with ratios 0.5 and 1.0 gives a=255, r=128→64,
     * g=64→32, b=32→16, which is 0xFF402010. Only negative results are clamped, so ratios should
     * stay within 0..1 to keep every channel inside 0..255.
     */
    public static int darkerColor(int color, float brightness_ratio, float alpha_ratio) {
        int a;
        int r;
        int g;
        int b;

        a = Color.alpha(color);
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);

        return Color.argb(
                Math.max((int) (a*alpha_ratio),0),
                Math.max((int) (r*brightness_ratio),0),
                Math.max((int) (g*brightness_ratio),0),
                Math.max((int) (b*brightness_ratio),0));
    }

    /**
     * Loads one biker by id with a GET request. It caches the profile fields under the "User…"
     * keys and fills the name, email, mobile and balance views inside rootView. All puts come
     * before the single apply, so a missing field or an unparsable balance throws first and
     * nothing is saved or shown. Network errors are only logged.
     */
    public void getBiker(final View rootView, final String bikerid) {
        String mAPI_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = mAPI_URL + "/api/biker/" + bikerid;
        JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonArr = response.getJSONArray("bikers");
                    // A first entry whose id is "0" counts as no biker, and both the cache and the
                    // views stay unchanged. An empty array throws and is caught below.
                    if (!jsonArr.getJSONObject(0).getString("id").equals("0")) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();
                        edit.putString("UserID", response.getJSONArray("bikers").getJSONObject(0).getString("id"));
                        edit.putString("UserRealname", response.getJSONArray("bikers").getJSONObject(0).getString("real_name"));
                        edit.putString("UserEmail", response.getJSONArray("bikers").getJSONObject(0).getString("email"));
                        edit.putString("UserMobile", response.getJSONArray("bikers").getJSONObject(0).getString("mobile"));
                        edit.putString("UserMobileVerified", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified"));
                        edit.putString("UserPaymentVerified", response.getJSONArray("bikers").getJSONObject(0).getString("payment_verified"));
                        edit.putString("UserAvatar", response.getJSONArray("bikers").getJSONObject(0).getString("avatar"));
                        edit.putString("UserDisability", response.getJSONArray("bikers").getJSONObject(0).getString("disabled"));
                        // Reading the value through get().toString() accepts the balance as either
                        // a JSON number or a string. A non-numeric value makes parseFloat throw,
                        // and the catch below handles it.
                        edit.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).get("balance").toString()));
                        edit.apply();

                        TextView t = (TextView)rootView.findViewById(R.id.user_realname);
                        t.setText(SP.getString("UserRealname", ""));
                        t = (TextView)rootView.findViewById(R.id.user_email);
                        t.setText(SP.getString("UserEmail", ""));
                        t = (TextView)rootView.findViewById(R.id.user_mobile);
                        t.setText(SP.getString("UserMobile", ""));
                        t = (TextView)rootView.findViewById(R.id.user_balance);
                        // The balance is held in hundredths and shown with two decimals and a euro
                        // sign: a stored 1250 displays as "12.50€". String.format uses the default
                        // locale, so the decimal separator may be a comma.
                        t.setText((String.format("%.2f",SP.getFloat("UserBalance", 0) / 100f))+"\u20ac");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The Basic credential is "user:password" from ApiHelper, Base64-encoded with
                // NO_WRAP so that no line break ends up inside the header value. The other request
                // methods build the same headers.
                Map<String, String> headers = new HashMap<>();
                String base64EncodedCredentials = "Basic " + Base64.encodeToString(
                        (ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", base64EncodedCredentials);
                return headers;
            }
        };
        int socketTimeout = 20000;
        // Sets a 20 s socket timeout and no retries, so the backoff multiplier has no effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        obreq.setRetryPolicy(policy);
        // The request joins the app-wide queue held by ApiHelper. Volley delivers the listener
        // callbacks later on the main thread, after this method has returned.
        ApiHelper.getRequestQueue(getContext()).add(obreq);
    }

    /**
     * If fine location is not yet granted, this only shows the system prompt and returns.
     * Listeners are registered only when this method runs with the permission already held.
     */
    public void getGPSPermissions() {
        if (getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Perform Permissions Request
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {

            LocationManager locationManager;
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            LocationManager locationManagerN;
            locationManagerN = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled=locationManagerN.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With GPS off, the user is asked to enable it. The network listener below is still
            // created and registered if that provider is on.
            if (!gps_enabled) {
                buildAlertMessageNoGps();
            }

            locationListenerNetwork = new LocationListener() {

                // Preferences and editor are captured once, when the listener is built, so
                // getContext() must be non-null at that moment.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                public void onLocationChanged(Location location) {
                    double longitude,latitude;

                    // A fix is accepted only when its reported accuracy is above 0 and under 30 m.
                    // getAccuracy returns 0.0 for a location with no accuracy, so such fixes are
                    // ignored. A 25 m fix is stored; a 40 m one is dropped.
                    if (location.getAccuracy()!=0.0&& location.getAccuracy()<30) {

                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                        edit.putString("longitude", String.valueOf(longitude));
                        edit.putString("latitude", String.valueOf(latitude));
                        // Both listeners write the same latitude/longitude keys, so the latest
                        // accepted fix from either provider wins, and gps_source records which
                        // provider it was.
                        edit.putString("gps_source", "Network");
                        edit.apply();
                        got_location = "1";
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            locationListenerGps = new LocationListener() {

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                public void onLocationChanged(Location location) {
                    double longitude,latitude;

                    // The GPS listener accepts up to 35 m, a little looser than the network
                    // listener's 30 m. Example: a 32 m GPS fix is stored, while a 32 m network fix
                    // would be dropped.
                    if( location.getAccuracy()!=0.0 && (location.getAccuracy()<35) ) {

                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                        edit.putString("longitude", String.valueOf(longitude));
                        edit.putString("latitude", String.valueOf(latitude));
                        edit.putString("gps_source", "GPS");
                        edit.apply();
                        got_location = "1";
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            if (gps_enabled) {
                // minTime 3500 ms and minDistance 0 request updates about every 3.5 s even when
                // the device is stationary. Because the call is made on the main thread, callbacks
                // arrive on its looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3500, 0, locationListenerGps);
            }
            if (network_enabled) {
                locationManagerN.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3500, 0, locationListenerNetwork);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiHelper.setupContext(getActivity());

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = SP.edit();
        // "-1" differs from the "0" that checkUserRentals stores when there is no open rental, so
        // a reader can tell "not checked yet" from "none". commit writes it synchronously before
        // any request below can answer.
        editor.putString("TheRentalID", "-1");
        editor.commit();

        // Either of these calls may open a dialog while the fragment is still being created.
        getGPSPermissions();
        mHandler = new Handler();
        checkDisability();

        // The drawer belongs to the hosting activity. The fragment's own view does not exist yet
        // during onCreate, so the lookup goes through getActivity().
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        if (navigationView!=null) {

            LinearLayout headerLayout = (LinearLayout) navigationView.getHeaderView(0);
            if (headerLayout != null) {

                ImageView edit_avatar = headerLayout.findViewById(R.id.edit_avatar);
                TextView TheName = (TextView) headerLayout.findViewById(R.id.TheName);

                // With a "" default, the label is set to empty text when no project label is
                // stored.
                String projectLabel = SP.getString("ProjectLabel", "");
                if(projectLabel!=null)
                {
                    TextView UserFullname=(TextView)headerLayout.findViewById(R.id.UserFullname);
                    UserFullname.setText(projectLabel);
                }
                // Color.parseColor throws for malformed text, including the "" default, so the
                // catch below keeps the layout's own colours. All three styling steps share one
                // try, so a failure in the first skips the other two.
                String projectColor = SP.getString("ProjectColor", "");
                if( projectColor!=null ) {

                    try {
                        CardView cardview = (CardView) headerLayout.findViewById(R.id.avatar_cardview);
                        cardview.setCardBackgroundColor(Color.parseColor(projectColor));

                        View hr_line = headerLayout.findViewById(R.id.hr_line);
                        hr_line.setBackground(new ColorDrawable(Color.parseColor(projectColor)));

                        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(projectColor)));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                String cur_avatar=SP.getString("UserAvatar", "");
                TheName.setText(SP.getString("UserRealname", ""));
                // The avatar is fetched only when a filename is cached, from the API base URL plus
                // "/images/", on a background task.
                if( !cur_avatar.equals("") ) {

                    String mAPI_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
                    new DownloadImageTask(edit_avatar).execute(mAPI_URL + "/images/" + cur_avatar);
                }
            }
        }

        // getClass().toString() yields "class " plus the full name, and the first matching text
        // decides which drawer item is checked. The ".UserActivity" test keeps its leading dot so
        // a name like EditUserActivity does not match it; that class falls through to its own
        // branch. If navigationView was null, the first getMenu call throws, and the catch logs
        // it.
        try {
            if (this.getClass().toString().contains("MapActivity")) {
                navigationView.getMenu().getItem(0).setChecked(true);
            } else if (this.getClass().toString().contains(".UserActivity")) {
                navigationView.getMenu().getItem(1).setChecked(true);
            } else if (this.getClass().toString().contains("RentalsActivity")) {
                navigationView.getMenu().getItem(2).setChecked(true);
            } else if (this.getClass().toString().contains("ReservationsActivity")) {
                navigationView.getMenu().getItem(3).setChecked(true);
            } else if (this.getClass().toString().contains("MyPointsActivity")) {
                navigationView.getMenu().getItem(4).setChecked(true);
            } else if (this.getClass().toString().contains("SelectPriceActivity")) {
                navigationView.getMenu().getItem(5).setChecked(true);
            } else if (this.getClass().toString().contains("PaymentsActivity")) {
                navigationView.getMenu().getItem(6).setChecked(true);
            } else if (this.getClass().toString().contains("EditUserActivity")) {
                navigationView.getMenu().getItem(7).setChecked(true);
            } else if (this.getClass().toString().contains("TermsActivity")) {
                navigationView.getMenu().getItem(8).setChecked(true);
            } else if (this.getClass().toString().contains("ReportActivity")) {
                navigationView.getMenu().getItem(9).setChecked(true);
            } else {
                // For any other class, items 0 to 10 are cleared, which requires a menu with at
                // least 11 items. With fewer, getItem throws part way, items already cleared stay
                // cleared, and the catch below logs it.
                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);
                navigationView.getMenu().getItem(3).setChecked(false);
                navigationView.getMenu().getItem(4).setChecked(false);
                navigationView.getMenu().getItem(5).setChecked(false);
                navigationView.getMenu().getItem(6).setChecked(false);
                navigationView.getMenu().getItem(7).setChecked(false);
                navigationView.getMenu().getItem(8).setChecked(false);
                navigationView.getMenu().getItem(9).setChecked(false);
                navigationView.getMenu().getItem(10).setChecked(false);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Geofences and bikes are refreshed on every creation. checkUserRentals and
        // getStationsInfo are not called here and must be invoked by the screens that need them.
        getGeofences();

        getBikesInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the updates getGPSPermissions started, and drops the answers to the requests this
        // screen tagged with itself, which would otherwise reach it without its activity.
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationListenerGps != null) {
            locationManager.removeUpdates(locationListenerGps);
        }
        if (locationListenerNetwork != null) {
            locationManager.removeUpdates(locationListenerNetwork);
        }
        ApiHelper.getRequestQueue(getContext()).cancelAll(this);
    }

    /**
     * Shows a progress dialog and polls the stored coordinates, first after 500 ms and then every
     * 1.5 s, until neither equals the "0" default. Coordinates left by an earlier session close it
     * at once. ProgressDialog.show with these arguments is not cancelable, so polling continues
     * until some listener writes a fix.
     */
    public void checkLocation() {

        Handler location_Handler = new Handler();

        final ProgressDialog progressLocation = ProgressDialog.show(getContext(), getResources().getString(R.string.code_checking_location),
                getResources().getString(R.string.code_please_wait));

        location_Handler.postDelayed(new Runnable() {

            // Read once when the Runnable is built; each later run re-reads the keys from this
            // same preferences object.
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            public void run() {

                String lat = SP.getString("latitude", "0");
                String lon = SP.getString("longitude", "0");

                if (!lat.equals("0") && !lon.equals("0")) {
                    progressLocation.dismiss();
                } else {
                    location_Handler.postDelayed(this, 1500);
                }

            }
        }, 500);

    }

    /**
     * The dialog cannot be dismissed by back or outside taps. "Yes" opens the system location
     * settings for a result, and "No" swaps RentalsActivity into the content area.
     */
    void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.code_yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {

                // This literal must match the request code that onActivityResult tests for.
                final int GPS_REQUEST_CODE = 12321;
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST_CODE);
            }
        }).setNegativeButton(getResources().getString(R.string.code_no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {

                dialog.cancel();

                FragmentTransaction ft=getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new RentalsActivity());
                ft.commit();
            }
        });
        final AlertDialog alert = builder.create();
        alert.setTitle(getResources().getString(R.string.code_gps_request));
        alert.setMessage(getResources().getString(R.string.code_gps_request_text));
        alert.setIcon(R.drawable.gps);
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12321) {
            LocationManager locationManager;
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsProviderEnabled = false;

            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (isGpsProviderEnabled) {
            } else {

                buildAlertMessageNoGps();
            }
        }
    }

    /**
     * Relies on the cached UserDisability flag that getBiker stores from the "disabled" field.
     * Only the exact value "1" opens the blocking dialog, and a missing key counts as "0".
     */
    void checkDisability() {

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (SP.getString("UserDisability", "0").equals("1")) {

            AlertDialog.Builder builderDis = new AlertDialog.Builder(getActivity());
            builderDis.setNeutralButton(getResources().getString(R.string.code_call_support), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Replaced by the button's own click listener after show()

                }
            });
            builderDis.setNegativeButton(getResources().getString(R.string.code_logout), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Logout removes the cached user and table data synchronously with commit
                    // before LoginActivity replaces this screen. Editor performs removals before
                    // puts on commit, regardless of call order, so PaymentAmount ends up stored as
                    // "" rather than removed.
                    dialog.dismiss();
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("PaymentAmount", "");
                    editor.remove("UserID");
                    editor.remove("UserRealname");
                    editor.remove("UserEmail");
                    editor.remove("UserMobile");
                    editor.remove("UserMobileVerified");
                    editor.remove("UserPaymentVerified");
                    editor.remove("UserBalance");
                    editor.remove("UserShowCoupons");
                    editor.remove("UserAvatar");
                    editor.remove("RentalsTable");
                    editor.remove("PaymentsTable");
                    editor.remove("PaymentAmount");
                    editor.remove("UserDisability");
                    editor.commit();

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new LoginActivity());
                    ft.commit();
                }
            });
            final AlertDialog dialog = builderDis.create();
            dialog.setTitle(getResources().getString(R.string.code_blocked));
            dialog.setMessage(getResources().getString(R.string.code_blocked_text));
            dialog.setIcon(R.drawable.user_not_found);
            dialog.setCancelable(false);
            dialog.show();

            // getButton returns the button only after show() has built the dialog, so this must
            // follow dialog.show(). A listener set directly on the Button bypasses the dialog's
            // automatic dismiss, so the blocking dialog stays open after a call attempt.
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An ACTION_CALL intent dials the support number directly. Without CALL_PHONE,
                    // this tap only requests the permission through the activity with code 10 and
                    // places no call; a later tap after granting does.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:+300000000000"));
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 10);
                    } else {
                        try {
                            startActivity(intent);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }

                    boolean close = false;
                    if (close)
                        dialog.dismiss();
                }
            });
        }
    }

    /**
     * Returns true only when an active network exists and reports connected. Any exception while
     * asking the connectivity service yields false.
     */
    public boolean isNetworkAvailable() {
        boolean network_status=false;

        try
        {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            network_status=activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return  network_status;
    }

    /**
     * Skipped entirely when offline, which leaves any cached Geofences in place. Otherwise it
     * POSTs the project id with deleted stations excluded and caches the whole response JSON under
     * "Geofences".
     */
    public void getGeofences()
    {

        if( isNetworkAvailable()==true ) {

            String mAPI_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = mAPI_URL + "/api/geofence";
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String projectId=SP.getString("ProjectID", "0");
            JSONObject json = new JSONObject();
            try {

                json.put("show_deleted_stations", "NO");
                json.put("project_id", projectId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // getString converts a numeric count to text, so both 0 and "0" mean an
                        // empty result and remove the cache. Parse failures and error responses
                        // remove it too, so a failed fetch never leaves old geofences behind.
                        if (!response.getString("count").equals("0")) {
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = SP.edit();
                                editor.putString("Geofences", response.toString());
                                editor.apply();
                            }
                            catch (Exception e1)
                            {

                            }
                        } else {
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = SP.edit();
                                editor.remove("Geofences");
                                editor.commit();
                            }
                            catch (Exception e1)
                            {

                            }
                        }
                    } catch (Exception e) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = SP.edit();
                        editor.remove("Geofences");
                        editor.commit();

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    try {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = SP.edit();
                        editor.remove("Geofences");
                        editor.commit();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String base64EncodedCredentials = "Basic " + Base64.encodeToString(
                            (ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", base64EncodedCredentials);
                    return headers;
                }
            };
            int socketTimeout = 20000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            obreq.setRetryPolicy(policy);
            ApiHelper.getRequestQueue(getContext()).add(obreq);
        }

    }

    /**
     * POSTs the biker and project ids with end_time "0" and copies the first returned rental's id
     * and bicycle id into the cache. An empty result stores "0" for both. Errors and parse
     * failures leave the keys as they were, e.g. the "-1" set in onCreate.
     */
    public void checkUserRentals() {

        if( isNetworkAvailable()==true ) {

            String mAPI_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = mAPI_URL + "/api/rental";
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String projectId = SP.getString("ProjectID", "0");
            JSONObject json = new JSONObject();
            try {

                json.put("biker_id", SP.getString("UserID", "0"));
                json.put("end_time", "0");
                json.put("project_id", projectId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = SP.edit();
                        if (!response.getString("count").equals("0")) {
                            editor.putString("TheRentalID", response.getJSONArray("rentals").getJSONObject(0).getString("id"));
                            editor.putString("TheRentalBicycleID", response.getJSONArray("rentals").getJSONObject(0).getString("bicycle_id"));
                        } else {
                            editor.putString("TheRentalID", "0");
                            editor.putString("TheRentalBicycleID", "0");
                        }
                        editor.apply();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String base64EncodedCredentials = "Basic " + Base64.encodeToString(
                            (ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", base64EncodedCredentials);
                    return headers;
                }
            };
            int socketTimeout = 20000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            obreq.setRetryPolicy(policy);
            ApiHelper.getRequestQueue(getContext()).add(obreq);
        }
    }

    /**
     * Sends the stored coordinates, or "0" for each when no fix exists yet, with lock_type
     * "green", and caches the response under "StationsInfo". An empty result or an error response
     * clears the cache, but a parse failure in the success path only logs and keeps the old value.
     */
    public void getStationsInfo()
    {

        if( isNetworkAvailable()==true ) {

            String mAPI_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = mAPI_URL + "/api/station/info/get_station_info";
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            JSONObject json = new JSONObject();
            try {

                json.put("lat", SP.getString("latitude", "0"));
                json.put("lng", SP.getString("longitude", "0"));
                json.put("lock_type", "green");
            } catch (Exception e) {
                e.printStackTrace();
            }
            JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        if (!response.getString("count").equals("0")) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putString("StationsInfo", response.toString());
                            edit.apply();
                        } else {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = SP.edit();
                            editor.remove("StationsInfo");
                            editor.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    try {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = SP.edit();
                        editor.remove("StationsInfo");
                        editor.commit();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String base64EncodedCredentials = "Basic " + Base64.encodeToString(
                            (ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", base64EncodedCredentials);
                    return headers;
                }
            };
            int socketTimeout = 20000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            obreq.setRetryPolicy(policy);
            ApiHelper.getRequestQueue(getContext()).add(obreq);
        }
    }

    /**
     * POSTs the project id and caches the response under "BikesInfo". An empty result or an error
     * response clears it; a parse failure only logs. Nothing is sent or cleared when offline.
     */
    public void getBikesInfo()
    {

        if( isNetworkAvailable()==true ) {

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String SP_ProjectID = SP.getString("ProjectID", "0");
            String mAPI_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = mAPI_URL + "/api/bike";
            JSONObject json = new JSONObject();
            try {

                json.put("project_id", SP_ProjectID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        if (!response.getString("count").equals("0")) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putString("BikesInfo", response.toString());
                            edit.apply();
                        } else {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = SP.edit();
                            editor.remove("BikesInfo");
                            editor.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    try {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = SP.edit();
                        editor.remove("BikesInfo");
                        editor.commit();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String base64EncodedCredentials = "Basic " + Base64.encodeToString(
                            (ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", base64EncodedCredentials);
                    return headers;
                }
            };
            int socketTimeout = 20000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            obreq.setRetryPolicy(policy);
            ApiHelper.getRequestQueue(getContext()).add(obreq);
        }
    }

    /**
     * Inner task that downloads one image and shows it in the given ImageView. The download and
     * decode run on a worker thread, and the view is updated on the main thread.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used. try-with-resources closes the stream after decoding, and any
         * failure, or data that cannot be decoded, yields a null bitmap.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears whatever image the view was showing.
            bmImage.setImageBitmap(result);
        }
    }
}
