/*
 * Drives the login screen and holds the static helpers that the other screens share. A login click
 * posts the email, the password and the stored ProjectID to /api/biker/login via send. A non-zero
 * count stores the first biker through storeUser and shows the map; a zero count, a malformed
 * reply or a network error calls showFailure. send builds every API call shown here: a POST to the
 * stored api_url plus a path, with Basic auth taken from ApiHelper. storeUser and storeBalance
 * write the user keys that MainActivity, CouponActivity and the other screens read back.
 */
package gr.cytaza.eazymovandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen. A known email and password store the user as RegisterActivity does and show
 * the map; the sign-up link shows RegisterActivity.
 */
public class LoginActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        View view = inflater.inflate(R.layout.activity_login, container, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The title comes from the stored ProjectLabel and stays empty until that key has been
        // written.
        getActivity().setTitle(sharedPref.getString("ProjectLabel", ""));

        //project logo
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // The logo URL is the stored api_url plus a fixed path; if api_url is empty, only the path
        // remains.
        new MyFragment.DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(url + "/images/logo.png");

        final EditText input_email = view.findViewById(R.id.input_email);
        final EditText input_password = view.findViewById(R.id.input_password);

        Button btn_login = view.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                // The project id is read from the default preferences here, whereas CouponActivity
                // sends ApiHelper.getAPI_project().
                String ProjectID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ProjectID", "0");

                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("email", input_email.getText().toString());
                    jsonObj.put("password", input_password.getText().toString());
                    jsonObj.put("project_id", ProjectID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                send(getContext(), "/api/biker/login", jsonObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        try {
                            // This is the same success test as the coupon reply: any count other
                            // than "0" means the credentials matched.
                            if (!response.getString("count").equals("0")) {
                                // If a biker field is missing, storeUser throws before its apply,
                                // so nothing is written and the catch below reports wrong
                                // credentials.
                                storeUser(getContext(), response);

                                // MapActivity replaces the login screen; on later starts,
                                // MainActivity goes straight to the map because UserID is no
                                // longer "0".
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                ft.replace(R.id.content_fragment, new MapActivity());
                                ft.commit();
                            } else {
                                showFailure(getActivity(), R.string.code_login_failure, R.string.code_wrong_credentials);
                            }
                        } catch (JSONException e) {
                            showFailure(getActivity(), R.string.code_login_failure, R.string.code_wrong_credentials);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        showFailure(getActivity(), R.string.code_login_failure, R.string.code_error_network);
                        error.printStackTrace();
                    }
                }).setTag(LoginActivity.this);
            }
        });

        TextView link_signup = view.findViewById(R.id.link_signup);
        link_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // The sign-up link only swaps the screen and sends nothing.
                ft.replace(R.id.content_fragment, new RegisterActivity());
                ft.commit();
            }
        });

        return view;
    }

    /**
     * Posts body to api_url + path with the API's Basic auth, 20 s timeout and no retries, and
     * returns the request, which a screen may tag with itself.
     */
    static Request<JSONObject> send(Context context, String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The path is appended as it is, so it has to start with a slash, as "/api/coupon" and
        // "/api/rental" do.
        String url = SecurePreferences.getStringValue(context, "api_url", "") + path;
        // The anonymous subclass builds the headers in getHeaders, which Volley calls when it
        // performs the request, so the ApiHelper credentials are read at that moment.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // "user:password" is Base64 encoded with NO_WRAP, so no line break ends up in the
                // header value; for user "a" and password "b" the header is "Basic YTpi".
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // A 20000 ms timeout with 0 retries means a timed-out POST goes straight to the error
        // listener instead of being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add returns the same request it was given, which lets the caller chain setTag onto it.
        return ApiHelper.getRequestQueue(context).add(request);
    }

    /**
     * Stores the first of the reply's "bikers" under the keys RegisterActivity uses.
     */
    static void storeUser(Context context, JSONObject response) throws JSONException {
        // Only the first biker is used; an empty array throws JSONException to the caller.
        JSONObject biker = response.getJSONArray("bikers").getJSONObject(0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Every field is read with getString, so numeric API values are kept as strings under the
        // keys the screens read.
        editor.putString("UserID", biker.getString("user_id"));
        editor.putString("UserRealname", biker.getString("real_name"));
        editor.putString("UserEmail", biker.getString("email"));
        editor.putString("UserMobile", biker.getString("mobile"));
        editor.putString("UserMobileVerified", biker.getString("mobile_verified"));
        editor.putString("UserPaymentVerified", biker.getString("payment_verified"));
        editor.putString("UserAvatar", biker.getString("avatar"));
        // The balance goes through storeBalance, so the coupon flag is always updated along with
        // it.
        storeBalance(editor, Float.parseFloat(biker.getString("balance")));
        // One apply covers all the keys, so the user is written as a whole, or not at all if a
        // field above was missing.
        editor.apply();
    }

    /**
     * Stores the balance and, as coupons are only for a positive balance, whether to show them.
     */
    static void storeBalance(SharedPreferences.Editor editor, float balance) {
        editor.putFloat("UserBalance", balance);
        // The test is strictly positive: a balance of 0.0 gives "0" and a balance of 0.01 gives
        // "1".
        editor.putString("UserShowCoupons", balance > 0 ? "1" : "0");
    }

    /**
     * A failure dialog without buttons that closes itself after 3 s.
     */
    static void showFailure(Activity activity, int title, int message) {
        // The activity has to be attached, because its resources supply the title and the message.
        final AlertDialog d = new AlertDialog.Builder(activity).create();
        d.setTitle(activity.getResources().getString(title));
        d.setMessage(activity.getResources().getString(message));
        d.setIcon(R.drawable.user_not_found);
        d.show();

        // This Handler binds to the calling thread's looper; the callers shown run on the main
        // thread, where Volley delivers its replies.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                d.dismiss();
            }
        }, 3000);
    }
}
