/*
 * Fetches the signed-in user's reservations from the API and shows them in a list. onCreateView
 * reads UserID and calls getReservations, which POSTs biker_id and project_id with Basic auth.
 * When the answer has a nonzero count, it is stored whole under the "ReservationsTable"
 * preference. showReservations then reads that key back, parses it into Reservations rows for
 * ReservationsAdapter, and removes the key. The preference is therefore the hand-off between the
 * network callback and the display. On a network error only the progress dialog is dismissed.
 */
package gr.cytaza.eazymovandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReservationsActivity extends MyFragment {

    /**
     * Last parsed answer; it is set again on every showReservations call.
     */
    JSONObject reservations_json;
    /**
     * Handed to ReservationsAdapter by reference, so clearing or refilling it changes what the
     * adapter shows.
     */
    List<Reservations> reservations = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_reservations, container, false);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to "0" when no user id is stored, and that value is then sent as biker_id.
        String UserID = defaultSharedPreferences.getString("UserID", "0");

        // The request is asynchronous, so the view is returned empty and is filled later by
        // showReservations.
        getReservations(v, UserID);

        return v;
    }

    /**
     * Sends one POST and, on any successful answer, calls showReservations with the same view once
     * the answer is stored or skipped.
     */
    public void getReservations(final View v, String biker_id){

        // Modal spinner that both the success and the error callback dismiss, so each request ends
        // it once.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/reservations";

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Like UserID, ProjectID defaults to "0" when absent.
        String project_id = defaultSharedPreferences.getString("ProjectID", "0");

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("biker_id", biker_id);
            jsonBody.put("project_id", project_id);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        progress.dismiss();

                        try {

                            // count is compared as text, so "0" stores nothing; a missing count
                            // throws JSONException, which is caught and also stores nothing.
                            if (!response.getString("count").equals("0")) {

                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = sp.edit();
                                // The whole answer is stored, not only its array, because
                                // showReservations reads count from it again.
                                editor.putString("ReservationsTable", response.toString());
                                // apply updates the in-memory preferences at once, so the
                                // showReservations call below already sees this value.
                                editor.apply();

                            }

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs whether or not anything was stored; with nothing stored it parses
                        // the "0" default, which is not a JSON object, so the list gets no
                        // adapter.
                        showReservations(v);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On failure no list is shown and ReservationsTable is left as it was.
                        progress.dismiss();
                        error.printStackTrace();

                    }

                }

        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                // Username and password are joined by a colon and Base64-encoded without line
                // breaks, so the header stays on one line; for example "a:b" becomes "Basic YTpi".
                String auth = "Basic "
                        + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
                        android.util.Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }

        };

        // A 20 000 ms timeout with 0 retries means one attempt, so the POST is never resent.
        request.setRetryPolicy(new DefaultRetryPolicy(
                        20000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        // Tagged with this screen, so that its answer is dropped once the screen is destroyed.
        request.setTag(this);
        RequestQueue requestQueue = ApiHelper.getRequestQueue(getContext());
        requestQueue.add(request);

    }

    public void showReservations(View v) {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Gives "0" when no answer was stored.
        String reservations_result = defaultSharedPreferences.getString("ReservationsTable", "0");

        try {

            reservations_json = new JSONObject(reservations_result);
            // A view created again on the same instance lists the answer once, not after the old rows.
            reservations.clear();

            // count from the answer bounds the loop; for example "2" reads entries 0 and 1. If
            // count exceeds the array, getJSONObject throws and the catch skips setting the
            // adapter.
            for (int i=0; i<Integer.parseInt(reservations_json.getString("count")); i++) {

                // Each field is read as a string, so numeric ids arrive as text.
                String ID = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("id");
                String biker_ID = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("biker_id");
                String bike_ID = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("bike_id");
                String status = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("status");
                String date = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("created_at");
                String label = reservations_json.getJSONArray("reservations").getJSONObject(i).getString("bike_label");

                Reservations reservation = new Reservations(ID, biker_ID, bike_ID, status, date, label);
                reservations.add(reservation);

            }

            ListView listView = (ListView) v.findViewById(R.id.reservations_list);
            // The fragment itself is passed so the adapter can use its fragment manager after a
            // cancel.
            ReservationsAdapter adapter = new ReservationsAdapter(reservations, this);
            listView.setAdapter(adapter);

        }

        catch (Exception e) {
            e.printStackTrace();
        }

        // Clear ReservationsTable
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        // Removed even after a parse failure, so a later call without a fresh nonzero answer never
        // shows these rows again; commit writes synchronously.
        editor.remove("ReservationsTable");
        editor.commit();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and is connected; no active network
        // gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
