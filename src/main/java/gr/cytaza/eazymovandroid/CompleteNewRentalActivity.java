/*
 * This is the last step of starting a rental: it shows the bike picked earlier and, on
 * confirmation, posts a rental request to the API and reports the outcome in a dialog.
 * onCreateView points ApiHelper at the activity, tints the header and both buttons with the
 * project color, and reads the bike from default shared preferences. completeNewRental reads the
 * user, bike, coordinates and project from those same preferences and sends them as JSON with
 * Basic auth through the shared queue. A success leads to RentalsActivity, while a refusal or an
 * unreadable reply leads to MapActivity, each by replacing the content_fragment container.
 */
package gr.cytaza.eazymovandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompleteNewRentalActivity extends MyFragment {
    /**
     * Set in onCreateView from preferences, but completeNewRental reads the bike id from
     * preferences again rather than from this field.
     */
    String BikeID = "";
    String BikeLabel = "";
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Must happen before any request is sent, because getHeaders reads the credentials through
        // ApiHelper's static context.
        ApiHelper.setupContext(getActivity());

        getGPSPermissions();

        View v = inflater.inflate(R.layout.activity_completenewrental, container, false);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ProjectHex = sp.getString("ProjectColor", "");
        // getString falls back to its "" default, so this check passes even when no color is
        // stored. All three calls parse the same string, so a value Color.parseColor rejects
        // throws on the first call, before anything is tinted, and the layout's own colors stay.
        if(ProjectHex != null) {
            try {
                TextView top = (TextView) v.findViewById(R.id.textView);
                top.setTextColor(Color.parseColor(ProjectHex));

                Button dorental = (Button) v.findViewById(R.id.btn_dorental);
                dorental.setBackgroundColor(Color.parseColor(ProjectHex));

                Button backtorentals = (Button) v.findViewById(R.id.btn_backtorentals);
                backtorentals.setBackgroundColor(Color.parseColor(ProjectHex));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // These defaults apply when no BikesAdapter row tap has stored a bike, and the label then
        // shows "-".
        BikeID = sp.getString("BikeID", "0");
        BikeLabel = sp.getString("BikeLabel", "-");

        TextView label = (TextView) v.findViewById(R.id.bikelabel);
        label.setText(BikeLabel);

        checkLocation();


        Button dorental = (Button) v.findViewById(R.id.btn_dorental);
        dorental.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                completeNewRental();

            }
        });

        Button backtorentals = (Button) v.findViewById(R.id.btn_backtorentals);
        backtorentals.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Returns to the rentals list without sending anything, and no back stack entry is
                // added.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);


                RentalsActivity myFragment = new RentalsActivity();
                transaction.replace(R.id.content_fragment, myFragment);
                transaction.commit();
            }
        });

        return v;
    }

    public void completeNewRental() {
        // When isNetworkAvailable returns false, this method shows no progress dialog and sends no
        // request.
        if (!isNetworkAvailable()) { return ; }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        final String userid = sp.getString("UserID", "");
        final String bikeid = sp.getString("BikeID", "");
        // Coordinates are read as strings from preferences, and "0" is sent for any that were
        // never stored.
        final String latitude = sp.getString("latitude", "0");
        final String longitude = sp.getString("longitude", "0");
        final String project_id = sp.getString("ProjectID", "0");

        // Both listeners dismiss this dialog, so it closes on a reply and on a failure alike.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));


        // The base URL is read from SecurePreferences on every call, so a changed api_url applies
        // to the next request.
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/rental/add";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("bike_id", bikeid);
            jsonBody.put("biker_id", userid);
            jsonBody.put("lat", latitude);
            jsonBody.put("lng", longitude);
            jsonBody.put("project_id", project_id);

        } catch (Exception e) { e.printStackTrace(); }

        // Volley delivers both listeners on the main thread, which lets them show dialogs and swap
        // fragments directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseObject) {
                progress.dismiss();

                try {
                    // getString turns a numeric count into text, and any value other than "0"
                    // counts as success, so 1 becomes "1" and the bike-unlocked dialog is shown. A
                    // missing count throws into the catch below.
                    String rental_count = responseObject.getString("count");
                    if (!rental_count.equals("0")) {
                        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                RentalsActivity myFragment = new RentalsActivity();
                                transaction.replace(R.id.content_fragment, myFragment);
                                transaction.commit();
                            }
                        });
                        AlertDialog _Dialog = alert.create();
                        _Dialog.setTitle(getResources().getString(R.string.code_new_rental_complete));
                        _Dialog.setMessage(getResources().getString(R.string.code_new_rental_bike_unlocked));
                        _Dialog.setIcon(R.drawable.complete);
                        // Because the dialog cannot be cancelled, the user has to press OK, and OK
                        // is what leads on to the rentals list.
                        _Dialog.setCancelable(false);
                        _Dialog.show();
                    } else {
                        // response_value picks the message. Any code outside 2 to 7 leaves error
                        // empty, so that dialog shows only its title.
                        String response_value = responseObject.getString("response_value");
                        String error = "";
                        if (response_value.equals("2")) {
                            error = getResources().getString(R.string.response_value_2);
                        } else if (response_value.equals("3")) {
                            error = getResources().getString(R.string.response_value_3);
                        } else if (response_value.equals("4")) {
                            error = getResources().getString(R.string.response_value_4);
                        } else if (response_value.equals("5")) {
                            error = getResources().getString(R.string.response_value_5);
                        } else if (response_value.equals("6")) {
                            error = getResources().getString(R.string.response_value_6);
                        } else if (response_value.equals("7")) {
                            error = getResources().getString(R.string.response_value_7);
                        }

                        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                // After a refusal the user goes to the map rather than to the
                                // rentals list.
                                MapActivity myFragment = new MapActivity();

                                transaction.replace(R.id.content_fragment, myFragment);
                                transaction.commit();
                            }
                        });
                        AlertDialog _Dialog = alert.create();

                        _Dialog.setTitle(getResources().getString(R.string.code_bike_find_failure));
                        _Dialog.setMessage(error);
                        _Dialog.setIcon(R.drawable.user_not_found);
                        _Dialog.setCancelable(false);
                        _Dialog.show();
                    }
                } catch (Exception e) {
                    // Reached when count or response_value is missing or not readable. It shows a
                    // generic retry message and, like a refusal, leads to the map.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                            MapActivity myFragment = new MapActivity();

                            transaction.replace(R.id.content_fragment, myFragment);
                            transaction.commit();
                        }
                    });
                    AlertDialog _Dialog = alert.create();
                    _Dialog.setTitle(getResources().getString(R.string.code_bike_find_failure));
                    _Dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                    _Dialog.setIcon(R.drawable.user_not_found);
                    _Dialog.setCancelable(false);
                    _Dialog.show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

                // A connection failure shows a dialog that does not navigate, so the user stays on
                // this screen and can tap again.
                final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                alert.setTitle(getResources().getString(R.string.code_rental_fail));
                alert.setMessage(getResources().getString(R.string.code_connection_error));
                alert.setIcon(R.drawable.user_not_found);
                alert.show();

                // new Handler() binds to the calling thread's looper, here the main thread, so the
                // dialog is dismissed there after 3000 ms.
                final Handler handler  = new Handler();
                final Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        alert.dismiss();
                    }
                };
                handler.postDelayed(runnable, 3000);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // The timeout is 20 000 ms with zero retries, so a slow rental request is never sent a
        // second time. With no retries, the backoff multiplier has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging the request with this fragment lets RequestQueue.cancelAll(this) find it.
        request.setTag(this);

        RequestQueue rQueue = ApiHelper.getRequestQueue(getContext());
        rQueue.add(request);
    }


    /**
     * This and the lifecycle overrides below only call through to the superclass. A request
     * already in the queue keeps running through pause, stop and destroy.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
