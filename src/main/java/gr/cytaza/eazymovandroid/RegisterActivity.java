/*
 * Builds the registration screen. When the view is created it tints the controls with the project
 * colour, shows a terms dialog that has to be scrolled to its end, and wires up the terms
 * checkbox, the terms link, the login link and the sign-up button. Sign-up checks, in order, the
 * password pattern, that the two passwords match, connectivity and the phone number, and stops at
 * the first check that fails. It then posts the form as JSON with basic-auth headers. On a
 * non-zero count it saves the returned user to default shared preferences and replaces itself with
 * the map fragment.
 */
package gr.cytaza.eazymovandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyFragment {


    /**
     * Set in onCreateView and read by itemClicked, so itemClicked must only run after the view has
     * been created.
     */
    CheckBox terms_checkbox;
    Button registerButton;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Hands the hosting activity to ApiHelper before anything below uses its credentials or
        // request queue.
        ApiHelper.setupContext(getActivity());
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_register, container, false);

        // The project label, colour and id all come from the default shared preferences. The API
        // base URL comes from SecurePreferences instead.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Set project label on title
        getActivity().setTitle(sharedPref.getString("ProjectLabel", ""));

        //project logo
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // The logo is fetched asynchronously from the API base URL plus a fixed path, and the task
        // fills the ImageView when it finishes.
        new MyFragment.DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(url + "/images/logo.png");

        //Project Color
        String ProjectColor   = sharedPref.getString("ProjectColor", "");

        // The default is "", so this check passes even when no colour is stored. In that case
        // Color.parseColor throws and the catch below keeps the layout's own colours.
        if( ProjectColor != null ) {
            try {
                terms_checkbox =  view.findViewById(R.id.checkBox);
                terms_checkbox.setTextColor(Color.parseColor(ProjectColor));
                registerButton =  view.findViewById(R.id.btn_signup);
                registerButton.setBackgroundColor(Color.parseColor(ProjectColor));
                TextView loginTextView =  view.findViewById(R.id.link_login);
                loginTextView.setTextColor(Color.parseColor(ProjectColor));
            } catch (Exception e ) {
                e.printStackTrace();
            }
        }

        // These lookups run outside the try block, so the fields are set even if colour parsing
        // failed before they were assigned.
        terms_checkbox = view.findViewById(R.id.checkBox);  // initiate the check box
        registerButton = view.findViewById(R.id.btn_signup);

        // Every tap re-evaluates the checkbox state, enabling or disabling the sign-up button
        // through itemClicked.
        terms_checkbox.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(v);
            }
        });

        // Inflated with no parent because it becomes the content of the terms dialog, not part of
        // the fragment layout.
        final View myScrollView = inflater.inflate(R.layout.scroll_text, null, false);
        TextView t =(TextView) myScrollView.findViewById(R.id.textViewWithScroll);
        // The full terms text is five string resources joined in order and rendered as HTML.
        t.setText(Html.fromHtml(getResources().getString(R.string.terms1) + getResources().getString(R.string.terms2) + getResources().getString(R.string.terms3) + getResources().getString(R.string.terms4) + getResources().getString(R.string.terms5)));


        // Not cancelable, so back presses and outside taps cannot close it. The only way out is
        // the OK handler set below, and it appears every time this view is created.
        final AlertDialog customDialog = new AlertDialog.Builder(getActivity())
                .setView(myScrollView).setTitle(getResources().getString(R.string.code_terms_capital))
                .setCancelable(false)
                .setIcon(R.drawable.terms)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            // Left empty on purpose: the builder needs a listener to create the
                            // positive button, and that button's real behaviour is replaced after
                            // show().
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                ).show();

        // getButton only returns the button after show(). Setting a View listener here bypasses
        // the dialog's automatic dismiss on click.
        customDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    //prevents closing automatically.
                    @Override
                    public void onClick(View v) {
                        final ScrollView sv= (ScrollView)myScrollView.findViewById(R.id.scrollView1);

                        TextView tv =(TextView) myScrollView.findViewById(R.id.textViewWithScroll);
                        int tvHeight = tv.getHeight();
                        int svHeight = sv.getHeight();
                        // For example, with the text 3000 px tall and the viewport 1000 px, the
                        // limit is 2000. Presses at scroll 0 and 1000 move down one page each, and
                        // the press at 2000 dismisses the dialog.
                        int scroll  = sv.getScrollY();

                        // scroll one page further until the end of the terms is reached
                        if( scroll < tvHeight - svHeight) {
                            sv.smoothScrollTo(0, scroll + svHeight);
                        } else {
                            customDialog.dismiss();
                        }

                    }
                }
        );

        // Unlike the dialog above, this one shows the same terms as a plain message and closes on
        // the first OK press.
        TextView link_terms = (TextView) view.findViewById(R.id.termslink);
        link_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Add action buttons
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog dialog = builder.create();
                dialog.setTitle(getResources().getString(R.string.code_terms_capital));
                dialog.setMessage(Html.fromHtml(getResources().getString(R.string.terms1) + getResources().getString(R.string.terms2) + getResources().getString(R.string.terms3) + getResources().getString(R.string.terms4) + getResources().getString(R.string.terms5)));
                dialog.setIcon(R.drawable.terms);
                dialog.setCancelable(false);

                // Show alert dialog
                dialog.show();

            }
        });

        // Lets the user go to the login fragment instead, using the same enter and exit animations
        // as the successful sign-up path.
        TextView login = (TextView) view.findViewById(R.id.link_login);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                        R.anim.pop_enter, R.anim.pop_exit);
                // Replaces this fragment in the shared content container. The transaction is not
                // added to the back stack here.
                ft.replace(R.id.content_fragment, new LoginActivity() );
                ft.commit();
            }
        });


        // These inputs are read only inside the click handler, so their values are taken at the
        // time of the press, not when the view is created.
        final EditText input_real_name = view.findViewById(R.id.input_real_name);
        final EditText    input_email  = view.findViewById(R.id.input_email);
        final EditText input_password = view.findViewById(R.id.input_password);
        EditText reEnterPassword  = view.findViewById(R.id.input_reEnterPassword);
        final IntlPhoneInput  input_mobile  = view.findViewById(R.id.input_mobile);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Validation runs on the trimmed password. The match check and the request body
                // below use the untrimmed text.
                if(!isValidPassword(input_password.getText().toString().trim())) {

                    final AlertDialog d = new AlertDialog.Builder(getActivity()).create();
                    d.setTitle( getResources().getString(R.string.code_signup_failure));
                    d.setMessage(getResources().getString(R.string.code_password_requirements));
                    d.setIcon(R.drawable.user_not_found);
                    d.show();

                    // The Handler is bound to the main thread's looper because the click runs
                    // there. Each failure dialog closes itself after a fixed delay: 4000 ms here,
                    // then 3000, 2000 and 1600 ms in the later branches.
                    Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            d.dismiss();
                        }
                    }, 4000);

                    return;

                }

                // An exact string comparison of both fields, plus a check that the first one is
                // not blank. Any mismatch falls through to the mismatch dialog at the end.
                if (Objects.equals(input_password.getText().toString(), reEnterPassword.getText().toString())
                        && !isEditTextEmpty(input_password)) {
                        // When no network is connected, this branch does nothing and the press has
                        // no visible effect.
                        if (isNetworkAvailable()) {

                            // The phone number is checked after connectivity, so an invalid number
                            // offline shows no message.
                            if (!input_mobile.isValid()) {
                                final AlertDialog d = new AlertDialog.Builder(getActivity()).create();
                                d.setTitle( getResources().getString(R.string.code_signup_failure));
                                d.setMessage(getResources().getString(R.string.code_use_valid_mobile));
                                d.setIcon(R.drawable.user_not_found);
                                d.show();

                                Handler handle = new Handler();
                                handle.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        d.dismiss();
                                    }
                                }, 3000);

                                return;

                            }


                            String local_mobile  = input_mobile.getNumber();

                            // The progress dialog blocks the screen until one of the two Volley
                            // callbacks dismisses it.
                            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            // Falls back to "0" when no project has been stored.
                            String ProjectID     = sharedPref.getString("ProjectID", "0");

                            // prepare the Request

                            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/biker/add" ;

                            // Every value is sent as a string, including balance "0" and
                            // project_id.
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("real_name", input_real_name.getText().toString());
                                jsonObj.put("email", input_email.getText().toString());
                                jsonObj.put("password", input_password.getText().toString());
                                jsonObj.put("mobile", local_mobile.toString());
                                jsonObj.put("balance", "0");
                                jsonObj.put("project_id", ProjectID);
                            } catch (JSONException e) {
                                    e.printStackTrace();
                            }

                            // Posts the JSON body to the add endpoint. Volley calls the listener
                            // or the error listener on the main thread.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                                    (Request.Method.POST, url, jsonObj,
                                            new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    // Dismissed first so that every result path,
                                                    // including JSON parse failures, clears the spinner.
                                                    progress.dismiss();

                                                    try {

                                                        // count is read as a string, so a numeric 0 and the
                                                        // text "0" both count as failure. Any other value is
                                                        // treated as a successful sign-up.
                                                        if (!response.getString("count").equals("0")) {
                                                            // Registered successfully
                                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                                            SharedPreferences.Editor editor = sharedPref.edit();
                                                            // Only the first element of the bikers array is
                                                            // read. A missing key throws JSONException and leads
                                                            // to the failure dialog in the catch.
                                                            editor.putString("UserID", response.getJSONArray("bikers").getJSONObject(0).getString("user_id"));
                                                            editor.putString("UserRealname", response.getJSONArray("bikers").getJSONObject(0).getString("real_name"));
                                                            editor.putString("UserEmail", response.getJSONArray("bikers").getJSONObject(0).getString("email"));
                                                            editor.putString("UserMobile", response.getJSONArray("bikers").getJSONObject(0).getString("mobile"));
                                                            editor.putString("UserMobileVerified", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified"));
                                                            editor.putString("UserPaymentVerified", response.getJSONArray("bikers").getJSONObject(0).getString("payment_verified"));
                                                            editor.putString("UserAvatar", response.getJSONArray("bikers").getJSONObject(0).getString("avatar"));
                                                            editor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance")));
                                                            // For example, a balance of "5.00" parses to 5.0 and
                                                            // sets UserShowCoupons to "1", while "0.00" sets it
                                                            // to "0".
                                                            if( Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance")) > 0 ) {
                                                                editor.putString("UserShowCoupons", "1");
                                                            } else {
                                                                editor.putString("UserShowCoupons", "0");
                                                            }
                                                            // apply() updates the in-memory preferences at once
                                                            // and writes to disk in the background, so the map
                                                            // fragment can read these values straight away.
                                                            editor.apply();

                                                            // Goes to the map fragment only after the user data
                                                            // has been staged in the preferences.
                                                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                            ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                                                                    R.anim.pop_enter, R.anim.pop_exit);
                                                            ft.replace(R.id.content_fragment, new MapActivity());
                                                            ft.commit();
                                                        } else {
                                                            // signup was not successful
                                                            final AlertDialog d = new AlertDialog.Builder(getActivity()).create();
                                                            d.setTitle( getResources().getString(R.string.code_signup_failure));
                                                            d.setMessage(getResources().getString(R.string.code_info_required));
                                                            d.setIcon(R.drawable.user_not_found);
                                                            d.show();

                                                            Handler handle = new Handler();
                                                            handle.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    d.dismiss();
                                                                }
                                                            }, 2000);
                                                        }

                                                    } catch (JSONException e) {
                                                        // A malformed success response shows the same
                                                        // message as a zero count.
                                                        final AlertDialog d = new AlertDialog.Builder(getActivity()).create();
                                                        d.setTitle( getResources().getString(R.string.code_signup_failure));
                                                        d.setMessage(getResources().getString(R.string.code_info_required));
                                                        d.setIcon(R.drawable.user_not_found);
                                                        d.show();

                                                        Handler handle = new Handler();
                                                        handle.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                d.dismiss();
                                                            }
                                                        }, 2000);

                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Covers timeouts, connection failures and non-2xx
                                            // HTTP responses reported by Volley.
                                            progress.dismiss();
                                            final AlertDialog d = new AlertDialog.Builder(getActivity()).create();
                                            d.setTitle( getResources().getString(R.string.code_signup_failure));
                                            d.setMessage(getResources().getString(R.string.code_error_network));
                                            d.setIcon(R.drawable.user_not_found);
                                            d.show();

                                            Handler handle = new Handler();
                                            handle.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    d.dismiss();
                                                }
                                            }, 3000);

                                            error.printStackTrace();
                                        }
                                    }) {

                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> params = new HashMap<String, String>();

                                    // Basic auth: "username:password" encoded in Base64. NO_WRAP
                                    // keeps the header value free of line breaks.
                                    String creds = String.format("%s:%s",ApiHelper.getAPI_username(),ApiHelper.getAPI_password());
                                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                                    params.put("Content-Type", "application/json");
                                    params.put("Authorization", auth);

                                    return params;
                                }

                            };

                            // A 20 s timeout with zero retries, so the registration POST is never
                            // re-sent automatically.
                            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            // Tagging with this fragment lets requests queued from it be found or
                            // cancelled by that tag.
                            jsonObjectRequest.setTag(RegisterActivity.this);
                            RequestQueue requestQueue = ApiHelper.getRequestQueue(getContext());
                            requestQueue.add(jsonObjectRequest);

                        }
                } else {
                        final AlertDialog d = new AlertDialog.Builder(getActivity()).create();
                        d.setTitle( getResources().getString(R.string.code_signup_failure));
                        d.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                        d.setIcon(R.drawable.user_not_found);
                        d.show();

                        Handler handle = new Handler();
                        handle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                d.dismiss();
                            }
                        }, 1600);
                }
            }
        });

        return view;
    }

    /**
     * Whitespace-only input counts as empty because the text is trimmed before its length is
     * checked.
     */
    private boolean isEditTextEmpty(EditText editText) {

        return editText.getText().toString().trim().length() <=0;
    }

    /**
     * Requires at least one digit, one lowercase and one uppercase letter, no whitespace and at
     * least 4 characters. For example, "Ab1c" passes, while "abc1" (no uppercase) and "Ab 1c" (a
     * space) fail.
     */
    public boolean isValidPassword(String password) {

        Pattern pattern;
        Matcher matcher;

        final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();

    }


    /**
     * Greys out and disables the sign-up button while the terms are unchecked, and restores it in
     * the app's main colour when they are checked.
     */
    public void itemClicked(View v) {
        //code to check if this checkbox is checked!

        if(!terms_checkbox.isChecked())
        {
           registerButton.setEnabled(false);
           registerButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
        } else {
            registerButton.setEnabled(true);
            registerButton.setBackgroundColor(getContext().getResources().getColor(R.color.appMainColor));
        }
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

    }

    @Override
    public void onPause()
    {
        super.onPause();


    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();


    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then returns null,
     * or when that network is not connected.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
