package gr.cytaza.eazymovandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment listing the stations nearest first. getStationsInfo parks the API response under
 * "StationsInfo", and showStations reads it back 3 seconds later, as the map does with the bikes.
 */
public class StationsActivity extends MyFragment {

    JSONObject stations_json;
    List<Stations> stations = new ArrayList<>();
    final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        final View v = inflater.inflate(R.layout.activity_stations, container, false);

        getStationsInfo();

        handler.postDelayed(new Runnable() {
            public void run() {
                showStations(v);
            }
        }, 1000 * 3);

        return v;
    }

    public void showStations(View v) {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With no stored info the "0" fallback throws, and no adapter is set
        String stations_result = defaultSharedPreferences.getString("StationsInfo", "0");

        try {

            stations_json = new JSONObject(stations_result);
            stations.clear();

            for (int i=0; i<Integer.parseInt(stations_json.getString("count")); i++) {

                JSONObject station = stations_json.getJSONArray("stations").getJSONObject(i);

                stations.add(new Stations(station.getString("station_id"), station.getString("station_label"),
                        station.getString("available_bikes"), station.getString("lat"), station.getString("lng")));

            }

            ListView listView = (ListView) v.findViewById(R.id.stations_list);
            StationsAdapter adapter = new StationsAdapter(stations, this);
            listView.setAdapter(adapter);

        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A user who leaves within the 3 seconds leaves no list to build on a screen without its activity.
        handler.removeCallbacksAndMessages(null);
    }

}
