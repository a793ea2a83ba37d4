package gr.cytaza.eazymovandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the bikes of the stored BikesInfo that the map counts as rentable (status 2, 4, 5 or 6
 * and battery above 10). A tap on a bike opens CompleteNewRentalActivity (see BikesAdapter).
 */
public class NewRentalActivity extends MyFragment {

    List<Bikes> bikes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        View v = inflater.inflate(R.layout.activity_newrental, container, false);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        try {
            // BikesInfo defaults to "0", which is not JSON: the list then stays empty.
            JSONObject bikes_json = new JSONObject(SP.getString("BikesInfo", "0"));
            for (int i = 0; i < Integer.parseInt(bikes_json.getString("count")); i++) {
                JSONObject bike = bikes_json.getJSONArray("bikes").getJSONObject(i);
                String bike_status = bike.getString("bicycle_status");

                // the same rule as the map's available_bikes
                if ((bike_status.equals("2") || bike_status.equals("4") || bike_status.equals("5") || bike_status.equals("6"))
                        && Integer.parseInt(bike.getString("bicycle_battery")) > 10) {
                    bikes.add(new Bikes(bike.getString("bicycle_id"), bike.getString("bicycle_sn"), bike.getString("bicycle_tag")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ListView listView = (ListView) v.findViewById(R.id.bikes_list);
        listView.setAdapter(new BikesAdapter(bikes, this));

        return v;
    }
}
