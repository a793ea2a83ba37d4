package gr.cytaza.eazymovandroid;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Profile screen: MyFragment.getBiker fills the name, email, mobile and balance and stores
 * UserDisability.
 */
public class UserActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        View view = inflater.inflate(R.layout.activity_user, container, false);

        getBiker(view, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0"));

        return view;
    }
}
