package gr.cytaza.eazymovandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the amount picked in SelectPriceActivity and opens the payment page in the browser.
 */
public class PaymentActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_payment, container, false);

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String PaymentAmount = defaultSharedPreferences.getString("PaymentAmount", "0");

        // Stored in cents, shown in euros as the balance is: "1000" shows as "10.00€"
        TextView payment_amount = (TextView) v.findViewById(R.id.payment_amount);
        payment_amount.setText((String.format("%.2f", Float.parseFloat(PaymentAmount) / 100f)) + "\u20ac");

        Button btn_pay = (Button) v.findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The payment page takes the amount in cents, the biker, the project and its email
                Uri uri = Uri.parse(ApiHelper.getAPI_payment_url()).buildUpon()
                        .appendQueryParameter("amount", PaymentAmount)
                        .appendQueryParameter("biker_id", defaultSharedPreferences.getString("UserID", "0"))
                        .appendQueryParameter("project_id", ApiHelper.getAPI_project())
                        .appendQueryParameter("email", ApiHelper.getAPI_email())
                        .build();

                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        return v;
    }
}
