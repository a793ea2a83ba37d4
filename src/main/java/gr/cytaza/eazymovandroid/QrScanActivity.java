/*
 * Starts a ZXing scan as soon as the view is built and handles the scanner's answer in
 * onActivityResult. The scanned text is matched against the bicycle_tag of each bike in the stored
 * BikesInfo JSON. The first match stores BikeID and BikeLabel and swaps in
 * CompleteNewRentalActivity. No match, or BikesInfo that cannot be read, shows a dialog that
 * closes itself after 5 s. A link offers NewRentalActivity's list instead.
 */
package gr.cytaza.eazymovandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

/**
 * Starts a QR scan of the label on a bike. The scanned text is a bicycle_tag of the stored
 * BikesInfo; the bike found is stored as BikeID and BikeLabel for CompleteNewRentalActivity.
 */
public class QrScanActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        View v = inflater.inflate(R.layout.activity_qrscan, container, false);

        //no scan possible? pick the bike from the list
        TextView link_bikes_list = (TextView) v.findViewById(R.id.link_bikes_list);
        link_bikes_list.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // This replaces the scan screen with the same animations as the other transitions.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new NewRentalActivity());
                transaction.commit();
            }
        });

        // The scan activity answers in onActivityResult
        IntentIntegrator.forSupportFragment(this).initiateScan();

        // The scan starts on each onCreateView, so every time this screen's view is rebuilt, a new
        // scan begins.
        return v;
    }

    /**
     * The scanner's result arrives here because the scan was started with
     * forSupportFragment(this); parseActivityResult returns null for a request code that is not
     * the scanner's.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so the fragment's own handling comes before the scan result is read.
        super.onActivityResult(requestCode, resultCode, data);

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A cancelled scan has no contents and leaves the screen as it is.
        if (result == null || result.getContents() == null) {
            return;
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        try {
            // A missing BikesInfo yields "0", which fails to parse; so does a reply missing count
            // or bikes, and each of these jumps to the catch and then to the not-found dialog.
            JSONObject bikes_json = new JSONObject(SP.getString("BikesInfo", "0"));
            // The loop runs up to count, not the array length; a count larger than the array
            // throws and ends in the dialog unless a match came first.
            for (int i = 0; i < Integer.parseInt(bikes_json.getString("count")); i++) {
                JSONObject bike = bikes_json.getJSONArray("bikes").getJSONObject(i);
                // The match is exact and case-sensitive on the whole scanned text, and no status
                // or battery check is made here.
                if (bike.getString("bicycle_tag").equals(result.getContents())) {

                    SharedPreferences.Editor editor = SP.edit();
                    editor.putString("BikeID", bike.getString("bicycle_id"));
                    editor.putString("BikeLabel", bike.getString("bicycle_sn"));
                    // apply updates the in-memory preferences at once, so the next screen's reads
                    // already see BikeID and BikeLabel.
                    editor.apply();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new CompleteNewRentalActivity());
                    transaction.commit();
                    // Returning here skips the not-found dialog below.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //no bike with this code
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.code_bike_find_failure));
        alertDialog.setMessage(getResources().getString(R.string.code_bike_find_failure_text));
        alertDialog.setIcon(R.drawable.user_not_found);
        alertDialog.show();
        // This dialog closes after 5 s, longer than showFailure's 3 s.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                alertDialog.dismiss();
            }
        }, 5000);
    }
}
