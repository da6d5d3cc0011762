/*
 * Drives the login screen against the server: a successful login that stores the user, plan and
 * device id; refusals and unreadable answers; moving an account to a new device; and the
 * forgot-password dialog. logIn fills both fields, taps the button and idles the looper so the
 * reply is handled before the checks. Each test signs up a fresh phone number first.
 */
package com.melletia.toppy;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.afollestad.materialdialogs.DialogAction;
import com.melletia.toppy.model.Plan;
import com.melletia.toppy.util.SharedPrefUtils;
import com.melletia.toppy.util.WebUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends TestSupport {

    private LoginActivity logIn(String phone, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.phone_edit_text, phone);
        type(activity, R.id.password_edit_text, password);
        activity.findViewById(R.id.login_button).performClick();
        idle();
        return activity;
    }

    @Test
    public void logInStoresUserAndOpensHome() throws Exception {
        String phone = newPhone();
        JSONObject user = signUpOnBackend(phone, "secret");
        // The number is typed with a space after its fourth digit, so login has to ignore the
        // space.
        LoginActivity activity = logIn(phone.substring(0, 4) + " " + phone.substring(4), "secret");

        SharedPrefUtils prefs = SharedPrefUtils.instance(app);
        assertEquals(user.getString("user_id"), prefs.getUserId());
        // DEVICE_IMEI is the id the device under test reports, and login stores it.
        assertEquals(DEVICE_IMEI, prefs.getImei());
        assertTrue(prefs.isUserLoggedIn());
        // The stored number is in international form even though the local form was typed.
        assertEquals(international(phone), storedUser(prefs.getUserId()).getPhoneNumber());
        // Login also fills the plan table; the first plan costs 1000 a year.
        assertEquals(1000, Plan.listAll(Plan.class).get(0).getPricePerYear(), 0);
        assertStarted(activity, ScannerActivity.class);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        String phone = newPhone();
        signUpOnBackend(phone, "secret");
        LoginActivity activity = logIn(phone, "wrong");

        assertEquals("Invalid phone number or password", ShadowToast.getTextOfLatestToast());
        // An empty string, not null, means no user is stored.
        assertEquals("", SharedPrefUtils.instance(app).getUserId());
        // The button is enabled again after a failure so the user can retry.
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void unexpectedAnswerEndsLogInWithMessage() throws Exception {
        String phone = newPhone();
        signUpOnBackend(phone, "secret");
        // answerNext replaces only the next reply, here a 500 with a JSON body.
        backend.answerNext(500, "{\"message\":\"Internal Server Error\"}");
        LoginActivity activity = logIn(phone, "secret");
        // The progress dialog has to be closed when the request fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Request could not go through. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());

        ShadowToast.reset();
        // A 200 reply whose body is HTML rather than JSON must fail the same way, with the same
        // toast.
        backend.answerNext(200, "<html>Sign in to this Wi-Fi</html>");
        activity.findViewById(R.id.login_button).performClick();
        idle();
        assertEquals("Request could not go through. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        // Neither failure may open the home screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void changedDeviceAsksThenMovesAccountHere() throws Exception {
        String phone = newPhone();
        JSONObject user = signUpOnBackend(phone, "secret");
        // The device now reports an id different from the one it signed up with.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("990000862471854");
        LoginActivity activity = logIn(phone, "secret");

        // Login stops at a confirmation dialog instead of opening home.
        assertTrue(dialogText().contains("another device"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        answerDialog(0, null, DialogAction.POSITIVE);

        assertEquals("990000862471854", SharedPrefUtils.instance(app).getImei());
        // Confirming also updates the device id on the server, read back here through the user
        // URL.
        assertEquals("990000862471854", backendUser(user).getString("imei"));
        assertStarted(activity, ScannerActivity.class);
    }

    /**
     * Reads the server's record of a user over plain HTTP, without going through the app.
     */
    private static JSONObject backendUser(JSONObject user) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(String.format(WebUrls.USER_URL, user.getString("user_id"))).build();
        // String.format puts the user id into the URL template; execute() is a blocking call that
        // runs on the test thread.
        return new JSONObject(new okhttp3.OkHttpClient().newCall(request).execute().body().string());
    }

    @Test
    public void invalidInputIsRefusedAndSignUpLinkOpensSignUp() {
        // Four digits and a three-character password fail validation on the device, so the toast
        // shows and nothing is stored.
        LoginActivity activity = logIn("0712", "abc");
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", SharedPrefUtils.instance(app).getUserId());

        activity.findViewById(R.id.sign_up_text_view).performClick();
        assertStarted(activity, SignUpActivity.class);
    }

    @Test
    public void forgotPasswordSendsResetForRegisteredPhone() throws Exception {
        String phone = newPhone();
        signUpOnBackend(phone, "secret");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        activity.findViewById(R.id.forgot_password_text_view).performClick();
        answerDialog(R.id.passwordResetEditText, "12", DialogAction.POSITIVE);
        // Two digits are not a valid number: a toast appears and the dialog stays open for another
        // try.
        assertEquals("Enter a valid phone number", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        answerDialog(R.id.passwordResetEditText, phone.substring(0, 4) + " " + phone.substring(4), DialogAction.POSITIVE);
        // The reply names the number in international form.
        assertEquals("A new password has been sent to " + international(phone), dialogText());

        activity.findViewById(R.id.forgot_password_text_view).performClick();
        answerDialog(R.id.passwordResetEditText, newPhone(), DialogAction.POSITIVE);
        // A number that was never signed up gets the server's no-account message.
        assertEquals("No account has this phone number", dialogText());
    }

    @Test
    public void forgotPasswordOfflineOnlyToasts() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        offline();
        activity.findViewById(R.id.forgot_password_text_view).performClick();
        assertEquals("Enable internet connection", ShadowToast.getTextOfLatestToast());
        // The null check covers the case where no dialog was ever built.
        assertFalse(dialog() != null && dialog().isShowing());
    }
}
