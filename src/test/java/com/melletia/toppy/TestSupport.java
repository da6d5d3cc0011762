/*
 * Base for the Robolectric tests. Before each test it gets a backend from Backend.start(), drops
 * the cached SharedPrefUtils instance, makes AsyncTask work run inline, grants permissions and
 * sets the device id. Helpers seed state either over HTTP at the toppy.server address (post,
 * signUpOnBackend) or directly in the local database and preferences (loggedIn), then read results
 * back from the screen: the latest dialog, the next started activity, stored users. Background
 * results only appear once idle() drains the main looper, so helpers that click call it
 * themselves.
 */
package com.melletia.toppy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melletia.toppy.model.Plan;
import com.melletia.toppy.model.Subscription;
import com.melletia.toppy.model.User;
import com.melletia.toppy.util.SharedPrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in and gives each test a fresh device; helpers to seed state and read the screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    /**
     * The same id is set on TelephonyManager, sent with backend sign-ups and written to
     * preferences, so app, backend and local state all name one device.
     */
    static final String DEVICE_IMEI = "356938035643809";
    /**
     * Static, so numbers stay distinct across all tests in one run, and a number registered in one
     * test is never reused by another.
     */
    private static final AtomicInteger PHONES = new AtomicInteger(12345000);

    /**
     * Set anew in startBackendAndDevice before each test.
     */
    Backend backend;
    Application app;

    @Before
    public void startBackendAndDevice() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        // the singleton would keep the preferences of the previous test's application
        java.lang.reflect.Field instance = SharedPrefUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver passed is null; getDeclaredField finds it whatever
        // its access, and setAccessible lets set() write it.
        instance.set(null, null);
        // each AsyncTask's request runs as soon as it starts; its result waits for idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted before any activity starts, so checkSelfPermission returns granted for these.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_IMEI);
    }

    /**
     * The first call gives 0712345001, a ten-digit local number.
     */
    static String newPhone() {
        return "07" + PHONES.incrementAndGet();
    }

    static String international(String phone) {
        // Keeps the last nine digits after the country code: 0712345001 becomes +254712345001.
        // Inputs shorter than nine characters throw.
        return "+254" + phone.substring(phone.length() - 9);
    }

    /** Posts to the backend as another client would; returns the answer's JSON. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        // The path is appended as it is and the paths used here have no leading slash, so the base
        // address must end with one.
        Request request = new Request.Builder().url(System.getProperty("toppy.server") + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The body is parsed whatever the status code. A body that is not JSON throws
            // JSONException, and try-with-resources closes the response.
            return new JSONObject(response.body().string());
        }
    }

    /** Registers a user on the backend from this device. */
    static JSONObject signUpOnBackend(String phone, String password) throws Exception {
        // The number goes out in international form, the same form the sign-up test expects to
        // find stored locally.
        return post("api/v1/users/", new JSONObject().put("email", "jane.doe@mail.example")
                .put("password", password).put("phone_number", international(phone)).put("imei", DEVICE_IMEI));
    }

    /** Stores the user as a log-in would: the user, the plan, a current subscription if any, the user id. */
    void loggedIn(JSONObject backendUser, double balance, boolean subscribed) throws Exception {
        User user = new User();
        // getString throws JSONException if the backend user lacks a field.
        user.setUserId(backendUser.getString("user_id"));
        user.setEmail(backendUser.getString("email"));
        user.setPhoneNumber(backendUser.getString("phone_number"));
        // The balance comes from the argument, not the backend JSON, so a test can start from any
        // balance.
        user.setBalance(balance);
        user.save();
        Plan plan = new Plan();
        // Uses the backend's plan id and price, so local and remote plans agree.
        plan.setPlanId(Backend.PLAN_ID);
        plan.setName("Annual");
        plan.setPricePerYear(Backend.PRICE_PER_YEAR);
        plan.save();
        if (subscribed) {
            // Times are in seconds. The subscription began a minute ago and ends in an hour, so it
            // is current while the test runs.
            long now = System.currentTimeMillis() / 1000;
            Subscription subscription = new Subscription();
            subscription.setUserId(user.getUserId());
            subscription.setStartDate(now - 60);
            subscription.setEndDate(now + 3600);
            subscription.save();
        }
        // Written after the database rows, with the id of the user just saved and the token from
        // the backend answer.
        SharedPrefUtils.instance(app).setUserDetails(user.getUserId(), backendUser.getString("api_token"));
        SharedPrefUtils.instance(app).setImei(DEVICE_IMEI);
        SharedPrefUtils.instance(app).setFirstTimeLaunch(false);
    }

    static User storedUser(String userId) {
        // Throws IndexOutOfBoundsException if no user has this id.
        return User.find(User.class, "USER_ID =?", userId).get(0);
    }

    void offline() {
        // With no active network info set, getActiveNetworkInfo returns null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void idle() {
        // Runs every task queued on the main looper, including AsyncTask results posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MaterialDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        // Fails with a NullPointerException if no dialog has been shown.
        return dialog().getContentView().getText().toString();
    }

    /** Types into the latest dialog's field and presses the button. */
    static void answerDialog(int fieldId, String text, DialogAction action) {
        MaterialDialog dialog = dialog();
        // A fieldId of 0 means there is no field to fill, only a button to press.
        if (fieldId != 0) ((EditText) dialog.getCustomView().findViewById(fieldId)).setText(text);
        dialog.getActionButton(action).performClick();
        // Lets whatever the button started finish before the test asserts.
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void assertStarted(Activity from, Class<? extends Activity> expected) {
        // Takes the intent off the shadow's queue, so each started activity can be checked once.
        // Fails with a NullPointerException if nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }
}
