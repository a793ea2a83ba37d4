/*
 * Supplies a list of Bikes to a list view, one row per bike showing its label. Tapping a row saves
 * that bike's tag, label and id to default shared preferences. It then swaps the content_fragment
 * container to a CompleteNewRentalActivity fragment, which reads BikeID and BikeLabel back from
 * those preferences. The adapter keeps the caller's list and the NewRentalActivity whose fragment
 * manager performs the swap.
 */
package gr.cytaza.eazymovandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class BikesAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list, which is kept rather than
     * copied.
     */
    private List<Bikes> bikes = new ArrayList<>();
    private NewRentalActivity activity;

    public BikesAdapter(List<Bikes> bikes, NewRentalActivity activity) {
        this.bikes = bikes;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Return the size of the bike list
        return bikes.size();
    }

    @Override
    public Object getItem(int position) {
        // Return the bike at the requested position
        return bikes.get(position);
    }

    /**
     * Positions serve as ids, so an id matches the same bike only while the list order is
     * unchanged.
     */
    @Override
    public long getItemId(int position) {
        // Return the position of the requested bike
        return position;
    }

    /**
     * A fresh row is inflated on every call, and the recycled item_view is not reused.
     */
    @Override
    public View getView(final int position, View item_view, ViewGroup parent) {
        // Prepare the view with the item's data
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.bikes_adapter_item, parent, false);
        final Bikes item = (Bikes) getItem(position);
        ((TextView) result.findViewById(R.id.bike_label)).setText(item.getBikeLabel());

        LinearLayout top = (LinearLayout )result.findViewById(R.id.bike_frame);
        top.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {

                String BikeTAG = item.getBikeTAG();
                String BikeLabel = item.getBikeLabel();
                String BikeID = item.getBikeID();
                // The values are saved before the fragment swap so that the new fragment's
                // onCreateView can read them. apply writes to disk later but updates the in-memory
                // preferences at once, so that read already sees them.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(result.getContext()).edit();
                editor.putString("BikeTAG", BikeTAG);
                editor.putString("BikeLabel", BikeLabel);
                editor.putString("BikeID", BikeID);
                editor.apply();

                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                CompleteNewRentalActivity myFragment = new CompleteNewRentalActivity();
                Bundle arguments = new Bundle();
                arguments.putString("BikeTag", BikeTAG);
                arguments.putString("BikeLabel", BikeLabel);
                myFragment.setArguments(arguments);
                // replace removes whatever fragment fills content_fragment, and no back stack
                // entry is added, so Back does not return to this list.
                transaction.replace(R.id.content_fragment, myFragment);
                transaction.commit();
            }
        });

        // Return the view
        return result;

    }
}
