/*
 * Covers paying for a plan from the payment screen and from the drawer's payment fragment: a code
 * whose amount covers the plan subscribes the user, a smaller amount only adds to the balance, and
 * empty or already used codes are refused. payment() signs up a user, logs in unsubscribed with
 * the given balance and opens the screen; checkout taps the button and submits a code in the
 * dialog.
 */
package com.melletia.toppy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.melletia.toppy.model.Subscription;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends TestSupport {

    private JSONObject user;

    private PaymentActivity payment(double balance) throws Exception {
        user = signUpOnBackend(newPhone(), "secret");
        loggedIn(user, balance, false);
        return Robolectric.setupActivity(PaymentActivity.class);
    }

    private void checkout(TextView checkout, String code) {
        checkout.performClick();
        answerDialog(R.id.paymentCode, code, DialogAction.POSITIVE);
    }

    @Test
    public void paymentCoveringPlanSubscribesAndReturnsHome() throws Exception {
        PaymentActivity activity = payment(0);
        // The guide text quotes the 1000 plan price.
        assertTrue(((TextView) activity.findViewById(R.id.guide)).getText().toString().contains("KES 1000"));
        // Records a received payment on the server under this code.
        backend.receivePayment("QK71XYZ001", 1000);

        checkout(activity.findViewById(R.id.checkout), "QK71XYZ001");

        // Balance 0 plus the 1000 paid, minus the 1000 plan, leaves 0, and one subscription is
        // created.
        assertEquals(0, storedUser(user.getString("user_id")).getBalance(), 0);
        assertEquals(1, Subscription.listAll(Subscription.class).size());
        assertStarted(activity, ScannerActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partPaymentKeepsBalanceAndUnknownCodeShowsMessage() throws Exception {
        PaymentActivity activity = payment(0);
        backend.receivePayment("QK71XYZ002", 400);

        // activateApp is called directly, without the dialog.
        activity.activateApp("QK71XYZ002");
        idle();
        // 400 is below the plan price, so it stays as balance and no subscription is made, yet the
        // screen still opens home.
        assertEquals(400, storedUser(user.getString("user_id")).getBalance(), 0);
        assertEquals(0, Subscription.listAll(Subscription.class).size());
        assertStarted(activity, ScannerActivity.class);

        checkout(activity.findViewById(R.id.checkout), "QK71XYZ002");
        // A code already applied is refused when submitted a second time.
        assertEquals("The payment code QK71XYZ002 is not valid", dialogText());
    }

    @Test
    public void emptyCodeAsksAgainAndMpesaOpensToolkitIfAny() throws Exception {
        PaymentActivity activity = payment(0);
        checkout(activity.findViewById(R.id.checkout), "");
        // An empty code is caught on the device, and the dialog stays open.
        assertEquals("Payment Code cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        activity.findViewById(R.id.mpesa).performClick();
        // With no SIM toolkit installed, the M-Pesa button only shows instructions and starts
        // nothing.
        assertEquals("Go to your Sim Toolkit and Select M-Pesa", dialogText());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName toolkit = new ComponentName("com.android.stk", "com.android.stk.StkLauncherActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the toolkit package makes the same tap open it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(toolkit);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(toolkit, launcher);
        activity.findViewById(R.id.mpesa).performClick();
        assertEquals(toolkit, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void drawerPaymentDismissesWhenSubscribed() throws Exception {
        user = signUpOnBackend(newPhone(), "secret");
        // Already subscribed, so the home screen stays open and the drawer shows payment as a
        // fragment.
        loggedIn(user, 0, true);
        ScannerActivity home = Robolectric.setupActivity(ScannerActivity.class);
        MenuItem item = ((android.support.design.widget.NavigationView) home.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_payment);
        home.onNavigationItemSelected(item);
        // Fragment transactions are queued, so they are run before the lookup here and again after
        // paying.
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(PaymentFragment.TAG);
        TextView guide = fragment.getView().findViewById(R.id.guide);
        assertTrue(guide.getText().toString().contains("KES 1000"));
        backend.receivePayment("QK71XYZ003", 1000);

        checkout(fragment.getView().findViewById(R.id.checkout), "QK71XYZ003");
        home.getSupportFragmentManager().executePendingTransactions();

        // The count of two includes the subscription this user already had; once paid, the
        // fragment removes itself.
        assertEquals(2, Subscription.listAll(Subscription.class).size());
        assertNull(home.getSupportFragmentManager().findFragmentByTag(PaymentFragment.TAG));
    }
}
