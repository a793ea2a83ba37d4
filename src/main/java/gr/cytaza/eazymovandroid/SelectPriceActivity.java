/*
 * Lets the user pick a top-up amount from radio buttons. Which buttons are shown depends on the
 * stored ProjectID. The project logo is downloaded into the header, and a coupon link swaps in
 * CouponActivity. Picking an amount opens a confirmation dialog. Continue stores PaymentAmount as
 * the euro amount times 100 and replaces the screen with PaymentActivity; Cancel removes
 * PaymentAmount.
 */
package gr.cytaza.eazymovandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class SelectPriceActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_selectprice, container, false);

        // Define the variables that will be used
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Base URL from secure storage, to which the logo path is appended.
        String apiUrl = SecurePreferences.getStringValue(getContext(), "api_url", "");

        // Show the logo
        new MyFragment.DownloadImageTask((ImageView) v.findViewById(R.id.project_logo)).execute(apiUrl + "/images/logo.png");

        String ProjectID = defaultSharedPreferences.getString("ProjectID", "0");

        // "1" shows 2, 5, 10, 20 and 50; the literal "other project id" hides all six; any other
        // id, including the "0" default, shows 5 to 50. The 3 € button is hidden in every branch.
        if (ProjectID.equals("1")) {

            v.findViewById(R.id.radioPrice2).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            v.findViewById(R.id.radioPrice5).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radioPrice10).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radioPrice20).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radioPrice50).setVisibility(View.VISIBLE);

        }

        else if (ProjectID.equals("other project id")) {

            v.findViewById(R.id.radioPrice2).setVisibility(View.GONE);
            v.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            v.findViewById(R.id.radioPrice5).setVisibility(View.GONE);
            v.findViewById(R.id.radioPrice10).setVisibility(View.GONE);
            v.findViewById(R.id.radioPrice20).setVisibility(View.GONE);
            v.findViewById(R.id.radioPrice50).setVisibility(View.GONE);

        }

        else {

            v.findViewById(R.id.radioPrice2).setVisibility(View.GONE);
            v.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            v.findViewById(R.id.radioPrice5).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radioPrice10).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radioPrice20).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radioPrice50).setVisibility(View.VISIBLE);

        }

        TextView have_coupon = (TextView) v.findViewById(R.id.have_coupon);
        have_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Replaces the current screen without adding it to the back stack.
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new CouponActivity());
                ft.commit();

            }
        });

        // The coupon link is shown whatever the project.
        have_coupon.setVisibility(View.VISIBLE);

        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.rg);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // -1 means no button is checked, as after clearCheck, and then only the no-amount
                // box is shown.
                if (checkedId != -1) {

                    // Looks the button up in the fragment's root view by the checked id; its label
                    // drives everything below.
                    RadioButton radioButton = (RadioButton) getView().findViewById(checkedId);
                    final String text = radioButton.getText().toString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setPositiveButton(getResources().getString(R.string.code_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {

                            // Set the payment amount
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

                            // Labels are matched exactly, euro sign and space included, and at
                            // most one matches. Each sets the amount times 100, so "10 €" stores
                            // "1000". A label matching none leaves any earlier PaymentAmount in
                            // place.
                            if (text.equals("2 €"))
                                editor.putString("PaymentAmount", "200");
                            if (text.equals("3 €"))
                                editor.putString("PaymentAmount", "300");
                            if (text.equals("5 €"))
                                editor.putString("PaymentAmount", "500");
                            if (text.equals("10 €"))
                                editor.putString("PaymentAmount", "1000");
                            if (text.equals("20 €"))
                                editor.putString("PaymentAmount", "2000");
                            if (text.equals("50 €"))
                                editor.putString("PaymentAmount", "5000");

                            // apply updates memory at once, so the amount is already set when the
                            // next screen starts.
                            editor.apply();

                            // Show the PaymentActivity
                            FragmentTransaction ft = getFragmentManager().beginTransaction();

                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            ft.replace(R.id.content_fragment, new PaymentActivity());
                            ft.commit();

                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {

                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

                            // Cancelling drops any stored amount. The button stays checked, so
                            // tapping it again does not call this listener until another button is
                            // picked.
                            editor.remove("PaymentAmount");

                            editor.apply();

                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setTitle(text);
                    // The message is the selected label placed between two string resources.
                    alert.setMessage(getResources().getString(R.string.code_selected_amount) + text + getResources().getString(R.string.code_confirm_continue));
                    alert.setIcon(R.drawable.money);
                    alert.show();

                }

                else {

                    // Show pop-up for no amount selected
                    AlertDialog messageBox = new AlertDialog.Builder(getActivity()).create();
                    messageBox.setTitle(getResources().getString(R.string.code_fail));
                    messageBox.setMessage(getResources().getString(R.string.code_no_amount_selected));
                    messageBox.setIcon(R.drawable.money);
                    messageBox.show();

                }

            }
        });

        return v;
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
        // Returns true only when an active network exists and is connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
