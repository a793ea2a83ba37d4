/*
 * Hosts every screen in one content frame under a navigation drawer. onCreate writes the API
 * settings from string resources into SecurePreferences, wires the drawer toggle and the
 * navigation listener, and on a fresh start picks the first screen from the stored UserID. Both
 * the first screen and every drawer item go through showScreen, which replaces the fragment in
 * R.id.content_fragment using the shared animations.
 */
package gr.cytaza.eazymovandroid;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * The one activity: a navigation drawer around R.id.content_fragment, where the screens (MyFragment
 * subclasses) are swapped. It stores the API settings of config.xml under the keys ApiHelper and
 * the screens read, then shows the map to a stored user and the login screen to a new one.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both are set in onCreate and used later by the menu callbacks, which rely on them being
     * non-null.
     */
    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The onboarding slides inflate their texts with the application context: white on the slide colours.
        getApplicationContext().setTheme(R.style.SlideText);

        // These are written on every start, so a change to the string resources replaces the
        // stored values at the next launch.
        SecurePreferences.setValue(this, "api_url", getString(R.string.api_url));
        SecurePreferences.setValue(this, "api_username_global", getString(R.string.api_username));
        SecurePreferences.setValue(this, "api_password_global", getString(R.string.api_password));
        SecurePreferences.setValue(this, "api_project_email_global", getString(R.string.api_project_email));
        SecurePreferences.setValue(this, "api_project_payment_url_eazymov", getString(R.string.api_payment_url));

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // The home button together with syncState shows the drawer icon, and onOptionsItemSelected
        // routes taps on it to the toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A restored instance keeps the fragment the system recreated; without this check, the
        // start screen would replace it.
        if (savedInstanceState == null) {
            String UserID = PreferenceManager.getDefaultSharedPreferences(this).getString("UserID", "0");
            // "0" is the fallback meaning no stored user, so the login screen shows until
            // storeUser writes a real id.
            showScreen(UserID.equals("0") ? new LoginActivity() : new MapActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button; every other item falls through to the default
        // handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // For an item not listed, this stays null, so no screen changes and false is returned,
        // which leaves the item unselected.
        Fragment screen = null;
        if (id == R.id.nav_map) {
            screen = new MapActivity();
        } else if (id == R.id.nav_profile) {
            screen = new UserActivity();
        } else if (id == R.id.nav_rentals) {
            screen = new RentalsActivity();
        } else if (id == R.id.nav_reservations) {
            screen = new ReservationsActivity();
        } else if (id == R.id.nav_topup) {
            screen = new SelectPriceActivity();
        } else if (id == R.id.nav_edit_profile) {
            screen = new EditUserActivity();
        }
        if (screen != null) {
            showScreen(screen);
        }
        // The drawer closes for every item, listed or not.
        drawer.closeDrawer(GravityCompat.START);
        return screen != null;
    }

    void showScreen(Fragment screen) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content_fragment, screen);
        ft.commit();
    }
}
