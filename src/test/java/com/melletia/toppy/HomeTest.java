/*
 * Covers what the scanner home screen decides when it opens: the first-launch dialog, the
 * device-lock dialog, renewal from the balance, and the switch to payment when the balance falls
 * short. home() builds the activity and idles the looper so work started during setup finishes
 * before the assertions run.
 */
package com.melletia.toppy;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.melletia.toppy.model.Subscription;
import com.melletia.toppy.util.SharedPrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends TestSupport {

    private ScannerActivity home() {
        ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
        idle();
        return activity;
    }

    @Test
    public void subscribedUserSeesNameAndFirstLaunchDialogOnce() throws Exception {
        loggedIn(signUpOnBackend(newPhone(), "secret"), 0, true);
        // The first-launch flag is set before the activity is built, because the screen reads it
        // during setup.
        SharedPrefUtils.instance(app).setFirstTimeLaunch(true);
        ScannerActivity activity = home();

        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("jane.doe", ((TextView) nav.getHeaderView(0).findViewById(R.id.textView)).getText().toString());
        assertEquals(activity.getString(R.string.first_time_launch), dialogText());
        // Exactly one dialog: the first-launch dialog must not stack with another.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The flag is cleared, so the dialog shows only once.
        assertFalse(SharedPrefUtils.instance(app).isFirstTimeLaunch());
    }

    @Test
    public void lockedDeviceShowsLockDialogWhoseOkCloses() throws Exception {
        loggedIn(signUpOnBackend(newPhone(), "secret"), 0, true);
        SharedPrefUtils.instance(app).setDeviceLocked();
        ScannerActivity activity = home();

        assertEquals(activity.getString(R.string.device_lock_message), dialogText());
        // Only OK is pressed; there is no field to fill in.
        answerDialog(0, null, DialogAction.POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void balanceCoveringPlanRenewsSubscription() throws Exception {
        JSONObject user = signUpOnBackend(newPhone(), "secret");
        // A payment of 2500 is recorded and posted for plan 1, so the server holds credit for this
        // account before the renewal.
        backend.receivePayment("RENEW2500", 2500);
        post("api/v1/payments/", new JSONObject().put("payment_code", "RENEW2500")
                .put("user_id", user.getString("user_id")).put("plan_id", "1"));
        // Locally the user has 1500 and no subscription; renewing against the 1000 plan price
        // should leave 1500 − 1000 = 500, as asserted below.
        loggedIn(user, 1500, false);
        ScannerActivity activity = home();

        assertEquals(activity.getString(R.string.subscription_renewal), dialogText());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        answerDialog(0, null, DialogAction.POSITIVE);

        assertEquals(500, storedUser(user.getString("user_id")).getBalance(), 0);
        assertEquals(1, Subscription.listAll(Subscription.class).size());
    }

    @Test
    public void renewalRefusedByServerShowsItsMessage() throws Exception {
        JSONObject user = signUpOnBackend(newPhone(), "secret");
        // Without the payment on the server, the same local balance of 1500 is refused, and the
        // server's message is shown.
        loggedIn(user, 1500, false);
        home();

        answerDialog(0, null, DialogAction.POSITIVE);
        assertEquals("Your balance does not cover the subscription", dialogText());
        assertEquals(0, Subscription.listAll(Subscription.class).size());
    }

    @Test
    public void lowBalanceOpensPayment() throws Exception {
        // 999 is one below the 1000 plan price, so the screen opens payment and finishes itself.
        loggedIn(signUpOnBackend(newPhone(), "secret"), 999, false);
        ScannerActivity activity = home();
        assertStarted(activity, PaymentActivity.class);
        assertTrue(activity.isFinishing());
    }
}
