/*
 * A profile-editing screen shown as a fragment. It fills its fields from the values the app keeps
 * in default SharedPreferences and loads the avatar either from a drawable or from the server.
 * Tapping the avatar opens an image picker; onActivityResult scales the chosen picture, shows it
 * and stores it as one-line Base64 in theB64string, and the rotate button re-encodes it after each
 * turn. The submit button checks the password and the network, then POSTs the fields as JSON with
 * Basic auth. On success it writes the returned profile back to preferences and swaps the content
 * fragment for UserActivity or VerificationActivity. An avatar is sent only if a picture was
 * chosen before submitting.
 */
package gr.cytaza.eazymovandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserActivity extends MyFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs first, so ApiHelper is set up before the click handler below asks it for
        // credentials and the request queue.
        ApiHelper.setupContext(getActivity());
        View rootView = inflater.inflate(R.layout.activity_edituser, container, false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once, when the view is built; the click listener captures this value, so the edit
        // URL uses the ID stored at that moment, or "0" when none is stored.
        final String strUserID = prefs.getString("UserID","0");
        EditText edit_realname, edit_mobile, edit_email, edit_password, edit_password_again;
        edit_realname = (EditText)rootView.findViewById(R.id.edit_realname);
        edit_mobile = (EditText)rootView.findViewById(R.id.edit_mobile);
        edit_email = (EditText)rootView.findViewById(R.id.edit_email);
        edit_password = (EditText)rootView.findViewById(R.id.edit_password);
        edit_password_again = (EditText)rootView.findViewById(R.id.edit_password_again);
        // These three go into fields rather than locals because onActivityResult and the rotate
        // listener reach them later.
        edit_avatar = (ImageView)rootView.findViewById(R.id.edit_avatar);
        imagename = (EditText)rootView.findViewById(R.id.imagename);
        rotate = (ImageView)rootView.findViewById(R.id.rotate);
        // An empty or malformed stored color makes Color.parseColor throw, and the catch below
        // leaves the button with its layout color.
        String strProjectColor = prefs.getString("ProjectColor", "");
        if (strProjectColor != null) {
            try {
                final Button btn_edit_user = (Button) rootView.findViewById(R.id.btn_edit_user);
                btn_edit_user.setBackgroundColor(Color.parseColor(strProjectColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        edit_realname.setText(prefs.getString("UserRealname", ""));
        edit_mobile.setText(prefs.getString("UserMobile", ""));
        edit_email.setText(prefs.getString("UserEmail", ""));
        String strAvatar = prefs.getString("UserAvatar", "");
        // The "******" placeholder marks an unchanged password: the strength check skips it, but
        // it is still sent as the "password" value if both fields keep it.
        edit_password.setText("******");
        edit_password_again.setText("******");

        // Any stored avatar name containing "avatar.png" counts as the default and uses a local
        // drawable; any other name is fetched from apiUrl + "/images/" + name into the same view.
        if (strAvatar.contains("avatar.png")) {
            edit_avatar.setBackgroundResource(R.drawable.avatar_edit);
        } else {
            String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
            new DownloadImageTask(edit_avatar).execute((apiUrl + "/images/" + strAvatar));
        }
        edit_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });

        Button btn_edit_user = (Button) rootView.findViewById(R.id.btn_edit_user);
        btn_edit_user.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The strength check runs on trimmed text, but the placeholder test and the
                    // match test below use the raw text. For example, "Ab1x" passes the strength
                    // check, while "ab1x" fails it because it has no capital letter.
                    if (!isValidPassword(edit_password.getText().toString().trim()) && !edit_password.getText().toString().equals("******")) {
                        AlertDialog weakPass = new AlertDialog.Builder(getActivity()).create();
                        weakPass.setTitle(getResources().getString(R.string.code_signup_failure));
                        weakPass.setMessage(getResources().getString(R.string.code_password_requirements));
                        weakPass.setIcon(R.drawable.user_not_found);
                        weakPass.show();
                        // The Handler is created on the UI thread, so the dismissal runs there 2.6
                        // seconds later, and no user action is needed.
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        weakPass.dismiss();
                                    }
                                }, 2600);

                    } else if (!Objects.equals(edit_password.getText().toString(), edit_password_again.getText().toString())) {
                        AlertDialog wrongPasswords = new AlertDialog.Builder(getActivity()).create();
                        wrongPasswords.setTitle(getResources().getString(R.string.code_update_info_fail));
                        wrongPasswords.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                        wrongPasswords.setIcon(R.drawable.user_not_found);
                        wrongPasswords.show();
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        wrongPasswords.dismiss();
                                    }
                                }, 1600);

                    } else if (isNetworkAvailable()) {
                        final ProgressDialog progressDialog = ProgressDialog.show(getContext(),
                                getResources().getString(R.string.code_loading),
                                getResources().getString(R.string.code_please_wait));
                        String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");
                        // This forms a URL such as apiUrl + "/api/biker/42/edit" for stored user
                        // ID 42.
                        String url = (apiUrl + "/api/biker/" + strUserID +"/edit");

                        JSONObject jsonBody = new JSONObject();
                        try {
                            jsonBody.put("real_name", edit_realname.getText().toString());
                            jsonBody.put("password", edit_password.getText().toString());
                            jsonBody.put("mobile", edit_mobile.getText().toString());
                            jsonBody.put("email", edit_email.getText().toString());
                            // The "avatar" key is present only after a picture was picked in
                            // onActivityResult, so the server receives no avatar otherwise.
                            if (theB64string != null) {
                                jsonBody.put("avatar", theB64string);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        progressDialog.dismiss();
                                        try {
                                            // A "count" of "0" stores nothing and stays on this
                                            // screen. The progress dialog is already gone, so the
                                            // user sees no message.
                                            if (!response.getString("count").equals("0")) {
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                                SharedPreferences.Editor editor = prefs.edit();
                                                // Every stored value comes from the first element of
                                                // the "bikers" array. A missing key or an empty
                                                // array throws JSONException and lands in the catch
                                                // below.
                                                editor.putString("UserID", response.getJSONArray("bikers").getJSONObject(0).getString("user_id"));
                                                editor.putString("UserRealname",response.getJSONArray("bikers").getJSONObject(0).getString("real_name"));
                                                editor.putString("UserEmail",response.getJSONArray("bikers").getJSONObject(0).getString("email"));
                                                editor.putString("UserMobile",response.getJSONArray("bikers").getJSONObject(0).getString("mobile"));
                                                editor.putString("UserMobileVerified",response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified"));
                                                editor.putString("UserPaymentVerified",response.getJSONArray("bikers").getJSONObject(0).getString("payment_verified"));
                                                editor.putString("UserAvatar",response.getJSONArray("bikers").getJSONObject(0).getString("avatar"));
                                                editor.putFloat("UserBalance",Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance")));
                                                // apply updates the in-memory preferences at once
                                                // and writes to disk in the background, so the next
                                                // screen already reads the new values.
                                                editor.apply();

                                                // Any mobile_verified value other than the string
                                                // "0" counts as verified and opens UserActivity.
                                                // Exactly "0" opens VerificationActivity.
                                                if (!response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified").equals("0")){
                                                    //Redirect to the user activity
                                                    FragmentManager fragmentManager = getFragmentManager();
                                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                    fragmentTransaction.replace(R.id.content_fragment, new UserActivity());
                                                    fragmentTransaction.commit();
                                                } else {
                                                    //Redirect to the verification activity
                                                    FragmentManager fragmentManager = getFragmentManager();
                                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                    fragmentTransaction.replace(R.id.content_fragment, new VerificationActivity());
                                                    fragmentTransaction.commit();
                                                }

                                            }

                                        } catch (JSONException e) {
                                            // A reply that is missing any expected field is
                                            // reported as incomplete information, not as a network
                                            // error.
                                            AlertDialog updateInfoIncomplete = new AlertDialog.Builder(getActivity()).create();
                                            updateInfoIncomplete.setTitle(getResources().getString(R.string.code_update_info_fail));
                                            updateInfoIncomplete.setMessage(getResources().getString(R.string.code_info_required));
                                            updateInfoIncomplete.setIcon(R.drawable.user_not_found);
                                            updateInfoIncomplete.show();
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateInfoIncomplete.dismiss();
                                                        }
                                                    }, 1600);
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Volley calls this on transport failures, timeouts and error HTTP
                                // statuses. The alert stays up for 3 seconds.
                                progressDialog.dismiss();
                                AlertDialog updateInfoFail = new AlertDialog.Builder(getActivity()).create();
                                updateInfoFail.setTitle(getResources().getString(R.string.code_update_info_fail));
                                updateInfoFail.setMessage(getResources().getString(R.string.code_error_network));
                                updateInfoFail.setIcon(R.drawable.user_not_found);
                                updateInfoFail.show();
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                updateInfoFail.dismiss();
                                            }
                                        }, 3000);
                                error.printStackTrace();
                            }
                        })
                        {
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String,String> headers = new HashMap<>();
                                    // NO_WRAP keeps the Base64 of "username:password" on one line,
                                    // since a line break would corrupt the header value.
                                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), android.util.Base64.NO_WRAP);
                                    headers.put("Content-Type", "application/json");
                                    headers.put("Authorization", auth);
                                    return headers;
                                }
                            };

                        // The request times out after 20 seconds and is retried 0 times, so a slow
                        // edit POST is never sent twice.
                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        // Dropped with this screen, whose activity and resources the answer uses.
                        jsonObjectRequest.setTag(EditUserActivity.this);
                        RequestQueue requestQueue = ApiHelper.getRequestQueue(getContext());
                        requestQueue.add(jsonObjectRequest);
                    }
                }
            }
        );
      return rootView;
    }

    /**
     * This stays null until a picture is picked. After that, each pick or rotation replaces it
     * with the current JPEG as Base64 without line breaks.
     */
    String theB64string = null;
    EditText imagename;
    ImageView edit_avatar;
    ImageView rotate;
    Uri filePath;
    /**
     * Request code 1 is the value onActivityResult checks for, so both places must use the same
     * number.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        //restricts the selection to images
        intent.setType("image/*");
        intent.putExtra("scale", true);
        //allows to select data and return it
        intent.setAction(Intent.ACTION_GET_CONTENT);
        //starts new activity to select file and return data
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);
    }

    String ConvertImage = null;
    private Bitmap bitmap;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a missing URI leaves the avatar, theB64string
        // and the rotate button as they were.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                //getting image from gallery
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                // The picture is made to fit a 400 by 400 box before it is shown or encoded, which
                // keeps the request body small.
                bitmap = scaleBitmap(bitmap, 400, 400);
                //Setting image to ImageView
                edit_avatar.setImageBitmap(bitmap);
                // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast holds and
                // reads back the scaled bitmap.
                bitmap = ((BitmapDrawable) edit_avatar.getDrawable()).getBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG at quality 100 is encoded with Base64.DEFAULT, which inserts line breaks.
                // The regex removes every CR/LF form so the JSON string is a single line.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream .toByteArray();
                ConvertImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
                theB64string = ConvertImage;

                // The rotate button appears only after a successful pick, and each pick sets a new
                // listener on it.
                rotate.setVisibility(View.VISIBLE);
                rotate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view's rotation and the stored bitmap each turn 90 degrees per tap,
                        // so the preview matches what gets uploaded. Four taps bring the bitmap
                        // back to its original orientation.
                        edit_avatar.setRotation(edit_avatar.getRotation() + 90);
                        // This rotates the current field value, so the turns add up. It also swaps
                        // width and height, for example 400x266 becomes 266x400.
                        bitmap = RotateBitmap(bitmap);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream .toByteArray();
                        ConvertImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");

                        theB64string = ConvertImage;
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A 90-degree turn swaps the output's width and height. The filter flag smooths the
     * resampling, and the source bitmap is left untouched.
     */
    public static Bitmap RotateBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The longer side becomes the wanted size, and the shorter side is scaled by the same ratio
     * and truncated. For example, 1200x800 gives ratio 3, so the result is 400x266. A 1000x1000
     * square gives 400x400. Smaller pictures are enlarged: 200x100 becomes 400x200.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = wantedWidth;
        int newHeight = wantedHeight;

        // keep the aspect ratio by shrinking the shorter side
        if (width > height) {
            newHeight = (int)(height / ((float)width / wantedWidth));
        } else if (height > width) {
            newWidth = (int)(width / ((float)height / wantedHeight));
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        return bitmap;
    }

    /**
     * The password must have at least one digit, one lowercase and one uppercase letter, no
     * whitespace, and at least 4 characters. "Ab1x" matches; "Ab 1x" fails because of the space.
     * The pattern is compiled again on each call.
     */
    public boolean isValidPassword(final String password) {
        Pattern pattern;
        Matcher matcher;

        final String PASS_REGEX = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";
        pattern = Pattern.compile(PASS_REGEX);
        matcher = pattern.matcher(password);

        return matcher.matches();
    }

    /**
     * These lifecycle overrides only forward to the superclass and add no behavior of their own.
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
