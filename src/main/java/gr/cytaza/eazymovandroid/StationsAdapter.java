package gr.cytaza.eazymovandroid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * Adapter for station rows. A tap stores the station's position, and the map opened next centres
 * on it.
 */
public class StationsAdapter extends BaseAdapter {

    private List<Stations> stations;
    private StationsActivity activity;

    public StationsAdapter(List<Stations> stations, StationsActivity activity) {
        this.stations = stations;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        View result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stations_adapter_item, viewGroup, false);

        final Stations item = stations.get(position);

        ((TextView) result.findViewById(R.id.station_label)).setText(item.getStationLabel());
        ((TextView) result.findViewById(R.id.available_bikes)).setText(result.getResources().getString(R.string.station_available_bikes, item.getStationAvailableBikes()));

        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // MapActivity reads these once to centre on the station, then resets them to "0"
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit();
                editor.putString("StationLat", item.getStationLat());
                editor.putString("StationLng", item.getStationLng());
                editor.commit();

                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new MapActivity());
                ft.commit();
            }
        });

        return result;
    }

}
