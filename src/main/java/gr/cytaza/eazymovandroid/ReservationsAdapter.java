/*
 * Binds the reservation rows to list items, showing label, date and a status text chosen from four
 * string resources. Rows with status "0" get a cancel button that sends a GET to the cancel
 * endpoint for that reservation. A nonzero count in the answer replaces the screen with a new
 * ReservationsActivity, which reloads the list. A zero count shows a failure box that closes
 * itself after three seconds. A request error is reported through LoginActivity.showFailure.
 */
package gr.cytaza.eazymovandroid;

import android.app.AlertDialog;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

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

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationsAdapter extends BaseAdapter {

    /**
     * Same list instance the fragment fills, not a copy.
     */
    private List<Reservations> reservations;
    /**
     * Owning list fragment, used for its fragment manager and host activity and as the request
     * tag.
     */
    private ReservationsActivity activity;

    public ReservationsAdapter(List<Reservations> reservations, ReservationsActivity activity) {
        this.reservations = new ArrayList<>();

        this.reservations = reservations;
        this.activity = activity;
    }
    @Override
    public int getCount() {
        return reservations.size();
    }

    @Override
    public Object getItem(int position) {
        return reservations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the reservation id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        final View result;

        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());

        // A fresh row is inflated on each call, and convertView is not reused.
        result = layoutInflater.inflate(R.layout.reservations_adapter_item, viewGroup, false);

        final Reservations item = reservations.get(position);

        // Only status "0" gets a cancel button, and every other status hides it.
        if (item.getStatus().equals("0")) {
            result.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
            result.findViewById(R.id.cancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row view is passed so the request can take its context and
                            // resources.
                            cancelReservation(item.getID(), result);
                        }
                    }
            );
        }

        else {
            result.findViewById(R.id.cancel).setVisibility(View.GONE);
        }

        ((TextView) result.findViewById(R.id.bike_label)).setText(item.getBikeLabel());
        ((TextView) result.findViewById(R.id.date)).setText(item.getDate());

        // Stays empty for any status outside "0" to "3".
        String status = "";

        if (item.getStatus().equals("0")) {
            status = result.getResources().getString(R.string.reservation_status_0);
        }
        else if (item.getStatus().equals("1")) {
            status = result.getResources().getString(R.string.reservation_status_1);
        }
        else if (item.getStatus().equals("2")) {
            status = result.getResources().getString(R.string.reservation_status_2);
        }
        else if (item.getStatus().equals("3")) {
            status = result.getResources().getString(R.string.reservation_status_3);
        }

        ((TextView) result.findViewById(R.id.status)).setText(status);

        return result;
    }

    /**
     * Sends one GET for this reservation, and the answer's count decides between reloading the
     * list and showing a failure box.
     */
    public void cancelReservation(String reservation_id, final View result) {

        // The id is appended as the last path segment.
        String url = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/api/reservations/cancel/" + reservation_id;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // A nonzero count is taken as success.
                            if (!response.getString("count").equals("0")) {

                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

                                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                // The new ReservationsActivity fetches the list again, so the rows
                                // are rebuilt from a fresh request.
                                ft.replace(R.id.content_fragment, new ReservationsActivity());
                                ft.commit();

                            }

                            else {

                                AlertDialog messageBox = new AlertDialog.Builder(result.getContext()).create();
                                messageBox.setTitle(result.getResources().getString(R.string.cancel_reservation_failure));
                                messageBox.setMessage(result.getResources().getString(R.string.code_please_try_again));
                                messageBox.setIcon(R.drawable.user_not_found);
                                messageBox.show();

                                // Disappear after 3 seconds
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        messageBox.dismiss();
                                    }
                                }, 3000);

                            }

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                LoginActivity.showFailure(activity.getActivity(), R.string.cancel_reservation_failure, R.string.code_error_network);
                error.printStackTrace();

            }

        }

        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String auth = "Basic "
                        + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
                        android.util.Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }

        };

        // A single attempt with a 20 000 ms timeout, as for the list request.
        request.setRetryPolicy(new DefaultRetryPolicy(
                        20000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        // Dropped with the list screen, whose fragment manager the answer uses.
        request.setTag(activity);
        RequestQueue requestQueue = ApiHelper.getRequestQueue(result.getContext());
        requestQueue.add(request);

    }

}
