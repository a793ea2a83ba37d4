/*
 * Shows the stored user's rentals in a list. onCreateView calls getRentals, which posts the biker
 * id and ProjectID to /api/rental via LoginActivity.send. The reply handler stores a non-empty
 * reply under RentalsTable and then calls showRentals. showRentals reads the table back, fills
 * rentals with Rentals items, sets a RentalsAdapter on the view inflated in onCreateView and
 * removes the key. A network error only dismisses the progress dialog.
 */
package gr.cytaza.eazymovandroid;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment listing the user's rentals. The API response is parked in shared preferences under
 * "RentalsTable", then read back by showRentals to build the list.
 */
public class RentalsActivity extends MyFragment {

    /**
     * Holds the last parsed reply and is replaced on each showRentals.
     */
    JSONObject rentals_json;
    /**
     * The list is reused across calls, and showRentals clears it before refilling so rows do not
     * repeat.
     */
    List<Rentals> rentals = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_rentals, container, false);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String UserID = defaultSharedPreferences.getString("UserID", "0");

        // The request is asynchronous, so the returned view starts empty and is filled when the
        // reply arrives.
        getRentals(v, UserID);

        return v;
    }

    public void getRentals(final View v, String biker_id){

        // The dialog is dismissed first in both callbacks.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String project_id = defaultSharedPreferences.getString("ProjectID", "0");

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("biker_id", biker_id);
            jsonBody.put("project_id", project_id);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Volley delivers the reply on the main thread, which showRentals needs in order to set
        // the ListView's adapter.
        LoginActivity.send(getContext(), "/api/rental", jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        progress.dismiss();

                        try {

                            // Only a count other than "0" stores the response
                            if (!response.getString("count").equals("0")) {

                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("RentalsTable", response.toString());
                                editor.apply();

                            }

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        // showRentals runs for any reply, even a zero count; in that case nothing
                        // new was stored and it finds no table.
                        showRentals(v);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progress.dismiss();
                        error.printStackTrace();

                    }

                }).setTag(this);

    }

    public void showRentals(View v) {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With no stored table the "0" fallback throws, and no adapter is set
        String rentals_result = defaultSharedPreferences.getString("RentalsTable", "0");

        try {

            rentals_json = new JSONObject(rentals_result);
            // The list is cleared only once the JSON has parsed, so a failed parse keeps the old
            // items.
            rentals.clear();

            // The loop runs to count, not to the array length; because the adapter is set after
            // the loop, any throw inside it leaves the list without an adapter.
            for (int i=0; i<Integer.parseInt(rentals_json.getString("count")); i++) {

                JSONObject rental = rentals_json.getJSONArray("rentals").getJSONObject(i);

                // Rentals takes the rental id after the cost and the bike label last
                Rentals item = new Rentals(rental.getString("biker_id"), rental.getString("start_time"), rental.getString("end_time"),
                        rental.getString("start_station"), rental.getString("end_station"), rental.getString("duration"),
                        rental.getString("cost"), rental.getString("id"), rental.getString("bike_label"));
                rentals.add(item);

            }

            ListView listView = (ListView) v.findViewById(R.id.rentals_list);
            RentalsAdapter adapter = new RentalsAdapter(rentals);
            // The adapter holds this same list, not a copy.
            listView.setAdapter(adapter);

        }

        catch (Exception e) {
            e.printStackTrace();
        }

        // Clear RentalsTable
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        // The key is removed on every path, parsed or not, so a later showRentals only sees a
        // table stored by a newer reply.
        editor.remove("RentalsTable");
        // commit writes synchronously, unlike the apply used when the table was stored.
        editor.commit();

    }

}
