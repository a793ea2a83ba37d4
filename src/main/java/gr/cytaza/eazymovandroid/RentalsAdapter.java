/*
 * Turns each Rentals item into one rentals_adapter_item row, filling each text view from the
 * item's getter through a string resource that takes the value as its format argument. The adapter
 * keeps the caller's list, so it shows whatever RentalsActivity put in that list.
 */
package gr.cytaza.eazymovandroid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for rental rows: bike, start and end, stations, duration and cost, as the API sends them.
 */
public class RentalsAdapter extends BaseAdapter {

    /**
     * The list is the caller's own, not a copy, so the count and the rows follow its current
     * contents.
     */
    private List<Rentals> rentals;

    public RentalsAdapter(List<Rentals> rentals) {
        this.rentals = rentals;
    }

    @Override
    public int getCount() {
        return rentals.size();
    }

    @Override
    public Object getItem(int position) {
        return rentals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // A new row is inflated on every call, and convertView is not reused.
        View result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rentals_adapter_item, viewGroup, false);

        Rentals item = rentals.get(position);

        ((TextView) result.findViewById(R.id.bike_label)).setText(item.getBikeLabel());
        ((TextView) result.findViewById(R.id.start_date)).setText(result.getResources().getString(R.string.rental_start, item.getStartDate()));
        ((TextView) result.findViewById(R.id.end_date)).setText(result.getResources().getString(R.string.rental_end, item.getEndDate()));
        ((TextView) result.findViewById(R.id.start_station)).setText(result.getResources().getString(R.string.rental_start_station, item.getStartStation()));
        ((TextView) result.findViewById(R.id.end_station)).setText(result.getResources().getString(R.string.rental_end_station, item.getEndStation()));
        ((TextView) result.findViewById(R.id.duration)).setText(result.getResources().getString(R.string.rental_duration, item.getDuration()));
        ((TextView) result.findViewById(R.id.cost)).setText(result.getResources().getString(R.string.rental_cost, item.getCost()));

        return result;
    }

}
