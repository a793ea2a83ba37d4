package gr.cytaza.eazymovandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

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

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final EditText coupon_code = (EditText) v.findViewById(R.id.coupon_code);

        Button btn_coupon = (Button) v.findViewById(R.id.btn_coupon);
        btn_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final ProgressDialog progress = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.code_loading),
                        getResources().getString(R.string.code_please_wait));

                String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/coupon";

                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("biker_id", defaultSharedPreferences.getString("UserID", "0"));
                    jsonObj.put("coupon", coupon_code.getText().toString());
                    jsonObj.put("project_id", ApiHelper.getAPI_project());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                progress.dismiss();
                                try {
                                    if (!response.getString("count").toString().equals("0")) {
                                        // The reply carries the balance raised by the coupon
                                        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                                        float balance = Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance"));
                                        editor.putFloat("UserBalance", balance);
                                        if (balance > 0) {
                                            editor.putString("UserShowCoupons", "1");
                                        } else {
                                            editor.putString("UserShowCoupons", "0");
                                        }
                                        editor.apply();

                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        ft.replace(R.id.content_fragment, new UserActivity());
                                        ft.commit();
                                    } else {
                                        // Unknown coupon, or already used by this biker
                                        showFailure(getResources().getString(R.string.code_coupon_not_valid));
                                    }
                                } catch (JSONException e) {
                                    showFailure(getResources().getString(R.string.code_coupon_not_valid));
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        showFailure(getResources().getString(R.string.code_error_network));
                        error.printStackTrace();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", auth);
                        return headers;
                    }
                };

                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                requestQueue.add(jsonObjectRequest);
            }
        });

        return v;
    }

    private void showFailure(String message) {
        final AlertDialog d = new AlertDialog.Builder(getActivity()).create();
        d.setTitle(getResources().getString(R.string.code_coupon_failure));
        d.setMessage(message);
        d.setIcon(R.drawable.user_not_found);
        d.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                d.dismiss();
            }
        }, 2000);
    }
}
