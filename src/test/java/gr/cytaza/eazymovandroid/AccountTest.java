package gr.cytaza.eazymovandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs, each from MainActivity against the API replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    MainActivity main;

    @Before
    public void startApi() throws Exception {
        TestApp.startApi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putString("ViewedInfo", "1").commit();
    }

    @After
    public void stopApi() throws Exception {
        TestApp.stopApi();
    }

    @Test
    public void logIn() throws Exception {
        main = TestApp.launch();
        type(R.id.input_email, "maria@example.com");
        type(R.id.input_password, "ride2026");
        tap(R.id.btn_login);
        waitForDialog(R.string.code_wrong_credentials);

        type(R.id.input_password, "Ride2026");
        tap(R.id.btn_login);
        TestApp.waitFor(() -> TestApp.screen(main) instanceof MapActivity);
        assertEquals("1", prefs.getString("UserID", ""));
        assertEquals("+35799123456", prefs.getString("UserMobile", ""));
        assertEquals("1", prefs.getString("UserShowCoupons", ""));
    }

    @Test
    public void register() throws Exception {
        main = TestApp.launch();
        tap(R.id.link_signup);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        int pages = 0;
        while (terms.isShowing()) {
            terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            pages++;
        }
        assertTrue(pages > 2);
        tap(R.id.termslink);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        View signUp = main.findViewById(R.id.btn_signup);
        assertFalse(signUp.isEnabled());
        tap(R.id.checkBox);
        assertTrue(signUp.isEnabled());
        tap(R.id.checkBox);
        assertFalse(signUp.isEnabled());
        tap(R.id.checkBox);

        fillRegister("Maria Again", "maria@example.com", "Pedal2026", "Pedal2026", "+35799111222");
        tap(R.id.btn_signup);
        waitForDialog(R.string.code_info_required);

        type(R.id.input_email, "eleni@example.com");
        tap(R.id.btn_signup);
        TestApp.waitFor(() -> TestApp.screen(main) instanceof MapActivity);
        assertEquals("3", prefs.getString("UserID", ""));
        assertEquals("+35799111222", prefs.getString("UserMobile", ""));
    }

    @Test
    public void profile() throws Exception {
        prefs.edit().putString("UserID", "1").commit();
        main = TestApp.launch();
        menu(R.id.nav_profile);
        TestApp.waitFor(() -> text(R.id.user_balance).length() > 0);
        assertEquals("Maria Rider", text(R.id.user_realname));
        assertEquals("+35799123456", text(R.id.user_mobile));
        assertEquals("10.00\u20ac", text(R.id.user_balance));
        assertEquals("0", prefs.getString("UserDisability", ""));
    }

    /** Reads the picked image as the framework does; Robolectric's own MediaStore gives a blank 100x100 one. */
    @Implements(MediaStore.Images.Media.class)
    public static class PickedImage {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = PickedImage.class)
    public void editProfile() throws Exception {
        openEditProfile();
        assertEquals("+35799123456", text(R.id.edit_mobile));
        assertEquals("******", text(R.id.edit_password));

        tap(R.id.edit_avatar);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView avatar = main.findViewById(R.id.edit_avatar);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals("400x200", shown.getWidth() + "x" + shown.getHeight());
        tap(R.id.rotate);
        assertEquals(90f, avatar.getRotation(), 0);

        type(R.id.edit_password, "ride2026");
        type(R.id.edit_password_again, "ride2026");
        tap(R.id.btn_edit_user);
        assertDialog(R.string.code_password_requirements);
        type(R.id.edit_password, "******");
        type(R.id.edit_password_again, "******");
        type(R.id.edit_realname, "Maria R. Rider");
        tap(R.id.btn_edit_user);
        TestApp.waitFor(() -> TestApp.screen(main) instanceof UserActivity);
        assertEquals("Maria R. Rider", prefs.getString("UserRealname", ""));
        String image = prefs.getString("UserAvatar", "");
        assertEquals("avatar_1_1.jpg", image);
        try (InputStream in = new URL("http://127.0.0.1:8765/images/" + image).openStream()) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals("200x400", sent.getWidth() + "x" + sent.getHeight());
        }
    }

    @Test
    public void aTurnWhileSavingDropsTheOldScreensAnswer() throws Exception {
        openEditProfile();
        type(R.id.edit_realname, "Maria R. Rider");
        TestApp.holdApi();
        tap(R.id.btn_edit_user);
        // the phone turns before the answer: the screen is made anew
        main = TestApp.controller.recreate().get();
        TestApp.releaseApi();
        assertTrue(TestApp.screen(main) instanceof EditUserActivity);
    }

    @Test
    public void verifyMobile() throws Exception {
        openEditProfile();
        type(R.id.edit_mobile, "+35799765432");
        tap(R.id.btn_edit_user);
        TestApp.waitFor(() -> TestApp.screen(main) instanceof VerificationActivity);
        TestApp.waitFor(() -> TestApp.apiOutput.stream().anyMatch(l -> l.startsWith("SMS to +35799765432: ")));
        String sms = TestApp.apiOutput.stream().filter(l -> l.startsWith("SMS to +35799765432: ")).findFirst().get();

        type(R.id.verification_code, "0000");
        tap(R.id.btn_verify);
        waitForDialog(R.string.code_wrong_code);

        type(R.id.verification_code, sms.substring(sms.length() - 4));
        tap(R.id.btn_verify);
        TestApp.waitFor(() -> TestApp.screen(main) instanceof UserActivity);
        assertEquals("1", prefs.getString("UserMobileVerified", ""));
    }

    @Test
    public void blockedAccount() throws Exception {
        prefs.edit().putString("UserID", "2").commit();
        main = TestApp.launch();
        menu(R.id.nav_profile);
        TestApp.waitFor(() -> "1".equals(prefs.getString("UserDisability", "")));
        menu(R.id.nav_map);
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.code_blocked_text), shadowOf(blocked).getMessage().toString());

        blocked.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        blocked.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+300000000000", call.getDataString());
        assertTrue(blocked.isShowing());

        blocked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor(() -> TestApp.screen(main) instanceof LoginActivity);
        assertFalse(prefs.contains("UserID"));
        assertFalse(prefs.contains("UserDisability"));
    }

    @Test
    public void passwordNeedsDigitLowerUpperNoSpaceAndFourCharacters() throws Exception {
        openRegister();
        for (String weak : new String[] {"ab3x", "AB3X", "aBcx", "aB3", "aB 3x"}) {
            fillRegister("Eleni", "eleni@example.com", weak, weak, "+35799111222");
            tap(R.id.btn_signup);
            assertDialog(R.string.code_password_requirements);
        }
        fillRegister("Eleni", "eleni@example.com", "aB3x", "aB3y", "+35799111222");
        tap(R.id.btn_signup);
        assertDialog(R.string.code_update_passwords_missmatch);
    }

    @Test
    public void registerChecksPasswordThenMatchThenMobile() throws Exception {
        openRegister();
        fillRegister("Eleni", "eleni@example.com", "weak", "other", "123");
        tap(R.id.btn_signup);
        assertDialog(R.string.code_password_requirements);

        type(R.id.input_password, "Pedal2026");
        tap(R.id.btn_signup);
        assertDialog(R.string.code_update_passwords_missmatch);

        type(R.id.input_reEnterPassword, "Pedal2026");
        tap(R.id.btn_signup);
        assertDialog(R.string.code_use_valid_mobile);
        assertFalse(prefs.contains("UserID"));
    }

    private void openEditProfile() {
        prefs.edit().putString("UserID", "1").putString("UserRealname", "Maria Rider").putString("UserEmail", "maria@example.com")
                .putString("UserMobile", "+35799123456").putString("UserAvatar", "avatar.png").commit();
        main = TestApp.launch();
        menu(R.id.nav_edit_profile);
    }

    private void openRegister() {
        main = TestApp.launch();
        tap(R.id.link_signup);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(R.id.checkBox);
    }

    private void fillRegister(String name, String email, String password, String again, String mobile) {
        type(R.id.input_real_name, name);
        type(R.id.input_email, email);
        type(R.id.input_password, password);
        type(R.id.input_reEnterPassword, again);
        ((EditText) ((ViewGroup) main.findViewById(R.id.input_mobile)).getChildAt(0)).setText(mobile);
    }

    private void menu(int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void assertDialog(int message) {
        assertEquals(main.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void waitForDialog(int message) throws InterruptedException {
        TestApp.waitFor(() -> main.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
