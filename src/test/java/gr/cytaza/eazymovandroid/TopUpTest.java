/*
 * Exercises topping up a balance for a user whose ID is stored before each test, against a freshly
 * started API replacement. Each test launches through TestApp and reaches the price screen from
 * the navigation menu. From there it follows a price radio and its confirmation dialog to the
 * payment page, or the coupon link to the coupon screen. Results are read from shared preferences,
 * from the intent the app starts, and over HTTP directly from the API replacement, whose data
 * makes the expected balances.
 */
package gr.cytaza.eazymovandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startApi() throws Exception {
        TestApp.startApi();
        // Maria is logged in
        prefs.edit().putString("UserID", "1").putString("ViewedInfo", "1").commit();
    }

    @After
    public void stopApi() throws Exception {
        TestApp.stopApi();
    }

    @Test
    public void amountOpensThePaymentPageWhichChangesNothing() throws Exception {
        MainActivity main = topUp(TestApp.launch());
        main.findViewById(R.id.radioPrice10).performClick();
        // Each price radio opens a confirmation dialog, and its positive button moves on to
        // payment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> TestApp.screen(main) instanceof PaymentActivity);
        // Choosing 10 stores PaymentAmount as "1000".
        assertEquals("1000", prefs.getString("PaymentAmount", ""));
        assertEquals("10.00\u20ac", ((TextView) main.findViewById(R.id.payment_amount)).getText().toString());

        main.findViewById(R.id.btn_pay).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri uri = browser.getData();
        // clearQuery strips the parameters, so only the page address is compared. The parameters
        // are checked one by one below.
        assertEquals("http://127.0.0.1:8765/payment", uri.buildUpon().clearQuery().build().toString());
        assertEquals("1000", uri.getQueryParameter("amount"));
        assertEquals("1", uri.getQueryParameter("biker_id"));
        assertEquals("0", uri.getQueryParameter("project_id"));
        assertEquals("info@bikeshare.example", uri.getQueryParameter("email"));

        // Opening the payment page directly reports no payment, and the stored balance reads 1000,
        // which is compared after the page was opened.
        assertTrue(get(uri.toString()).contains("Payment not completed"));
        assertTrue(get("http://127.0.0.1:8765/api/biker/1").contains("\"balance\":\"1000\""));
    }

    @Test
    public void couponRaisesTheBalanceAndShowsTheProfile() throws Exception {
        MainActivity main = TestApp.launch();
        redeem(main, "WELCOME5");
        TestApp.waitFor(() -> TestApp.screen(main) instanceof UserActivity);
        // One WELCOME5 coupon leaves the stored balance at 1500 and sets UserShowCoupons.
        assertEquals(1500f, prefs.getFloat("UserBalance", 0), 0f);
        assertEquals("1", prefs.getString("UserShowCoupons", ""));
    }

    @Test
    public void couponUsedTwiceFailsTheSecondTime() throws Exception {
        MainActivity main = TestApp.launch();
        redeem(main, "SPRING10");
        TestApp.waitFor(() -> TestApp.screen(main) instanceof UserActivity);
        redeem(main, "SPRING10");
        // Skips the progress dialog, which is itself an AlertDialog, and waits for the dialog with
        // the answer.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("Coupon not accepted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(TestApp.screen(main) instanceof CouponActivity);
        // The refused second use leaves the balance at the 2000 from the first SPRING10.
        assertEquals(2000f, prefs.getFloat("UserBalance", 0), 0f);
    }

    @Test
    public void amountsShownDependOnProjectAndCancelClearsTheAmount() throws Exception {
        MainActivity main = TestApp.launch();
        String[] projects = {"1", "other project id", "0"};
        // ProjectID "1" shows the 2 option too, "0" starts at 5, and an unknown ID shows none.
        // Each visible label adds its number and a space once the euro sign is stripped.
        String[] shown = {"2 5 10 20 50 ", "", "5 10 20 50 "};
        int[] radios = {R.id.radioPrice2, R.id.radioPrice3, R.id.radioPrice5, R.id.radioPrice10, R.id.radioPrice20, R.id.radioPrice50};
        for (int p = 0; p < projects.length; p++) {
            prefs.edit().putString("ProjectID", projects[p]).commit();
            topUp(main);
            StringBuilder visible = new StringBuilder();
            for (int id : radios) {
                TextView radio = main.findViewById(id);
                if (radio.getVisibility() == View.VISIBLE) {
                    visible.append(radio.getText().toString().replace(" \u20ac", " "));
                }
            }
            // The project ID is the failure message, so a mismatch names the case.
            assertEquals(projects[p], shown[p], visible.toString());
            assertEquals(View.VISIBLE, main.findViewById(R.id.have_coupon).getVisibility());
        }

        // Seeded so the test can check that cancelling removes the key.
        prefs.edit().putString("PaymentAmount", "5000").commit();
        main.findViewById(R.id.radioPrice20).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("20 \u20ac", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits for the dialog to close before the cancel's effect is checked.
        TestApp.waitFor(() -> !confirm.isShowing());
        assertFalse(prefs.contains("PaymentAmount"));
        assertTrue(TestApp.screen(main) instanceof SelectPriceActivity);
    }

    private static MainActivity topUp(MainActivity main) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_topup, 0);
        // Polls until the price screen replaces the content, since the menu action does not switch
        // it at once.
        TestApp.waitFor(() -> TestApp.screen(main) instanceof SelectPriceActivity);
        return main;
    }

    /** The top-up screen, its coupon link, then the code typed and sent. */
    private static void redeem(MainActivity main, String code) throws Exception {
        topUp(main).findViewById(R.id.have_coupon).performClick();
        TestApp.waitFor(() -> TestApp.screen(main) instanceof CouponActivity);
        ((EditText) main.findViewById(R.id.coupon_code)).setText(code);
        // The answer arrives from the API, so callers wait on the screen or dialog afterwards.
        main.findViewById(R.id.btn_coupon).performClick();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Adds Basic authorization built from a fixed user:password pair, encoded with Base64 over
        // its UTF-8 bytes.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("bikeshare:bikeshare-pass".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
