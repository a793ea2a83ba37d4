/*
 * Builds the coupon screen, where a button posts the typed code, the stored UserID and the API
 * project to /api/coupon through LoginActivity.send. A reply whose "count" is not "0" is a
 * success: the first biker's balance goes through LoginActivity.storeBalance, which also sets
 * UserShowCoupons, and the profile screen then replaces this one. A zero count, a malformed reply
 * or a network error each show LoginActivity's self-closing failure dialog. Both callbacks dismiss
 * the progress dialog before doing anything else.
 */
package gr.cytaza.eazymovandroid;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems a coupon for the stored user. The new balance is stored and UserActivity is shown.
 */
public class CouponActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_coupon, container, false);

        // Read once when the view is built and captured as final, so the click handler and the
        // reply callback both use this preferences object.
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final EditText coupon_code = (EditText) v.findViewById(R.id.coupon_code);

        Button btn_coupon = (Button) v.findViewById(R.id.btn_coupon);
        btn_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shown before the request is queued and dismissed first in both callbacks, so it
                // stays up for the whole round trip, which can last up to the 20 s timeout that
                // send sets.
                final ProgressDialog progress = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.code_loading),
                        getResources().getString(R.string.code_please_wait));

                JSONObject jsonObj = new JSONObject();
                try {
                    // With no stored user, the "0" fallback is sent as the biker id.
                    jsonObj.put("biker_id", defaultSharedPreferences.getString("UserID", "0"));
                    jsonObj.put("coupon", coupon_code.getText().toString());
                    jsonObj.put("project_id", ApiHelper.getAPI_project());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LoginActivity.send(getContext(), "/api/coupon", jsonObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        try {
                            // The count is compared as a string, so any value other than exactly
                            // "0" is treated as a match.
                            if (!response.getString("count").equals("0")) {
                                // The reply carries the balance raised by the coupon
                                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                                // Both keys that storeBalance puts are written by the single apply
                                // below.
                                LoginActivity.storeBalance(editor, Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance")));
                                editor.apply();

                                // The swap uses the same four animations as the other screen
                                // changes here; commit schedules it, so it runs later on the main
                                // thread.
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                ft.replace(R.id.content_fragment, new UserActivity());
                                ft.commit();
                            } else {
                                // Unknown coupon, or already used by this biker
                                LoginActivity.showFailure(getActivity(), R.string.code_coupon_failure, R.string.code_coupon_not_valid);
                            }
                        } catch (JSONException e) {
                            // A reply that lacks count, bikers or balance lands here and is shown
                            // as an invalid coupon, not as a network error.
                            LoginActivity.showFailure(getActivity(), R.string.code_coupon_failure, R.string.code_coupon_not_valid);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        // Volley calls this on a timeout, a missing connection or an HTTP error
                        // status; send sets no retries, so a single failure is final.
                        LoginActivity.showFailure(getActivity(), R.string.code_coupon_failure, R.string.code_error_network);
                        error.printStackTrace();
                    }
                }).setTag(CouponActivity.this);
            }
        });

        return v;
    }
}
