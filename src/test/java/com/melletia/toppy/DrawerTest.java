/*
 * Exercises the home screen's navigation drawer: password change against the server, links that
 * hand off to other apps, and behaviour when offline. openHome signs up a fresh phone number, logs
 * it in as subscribed and opens the scanner activity. select fires a menu item straight through
 * onNavigationItemSelected and returns the activity it started, if any.
 */
package com.melletia.toppy;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.afollestad.materialdialogs.DialogAction;
import com.melletia.toppy.util.CommunicationUtil;
import com.melletia.toppy.util.WebUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends TestSupport {

    private String phone;
    private ScannerActivity home;

    private void openHome() throws Exception {
        phone = newPhone();
        // The true flag lets a zero balance through; in HomeTest the same helper with false and
        // 999 sends the user to payment instead.
        loggedIn(signUpOnBackend(phone, "secret"), 0, true);
        home = Robolectric.setupActivity(ScannerActivity.class);
        idle();
    }

    private Intent select(int itemId) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        // Returns null when the item opened a dialog rather than an activity.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void changePasswordChecksLengthThenChangesItOnServer() throws Exception {
        openHome();
        select(R.id.nav_reset);
        answerDialog(R.id.passwordResetEditText, "abc", DialogAction.POSITIVE);
        // Three characters are refused on the device with a toast; four is the minimum.
        assertEquals("Password should be at least 4 characters", ShadowToast.getTextOfLatestToast());

        answerDialog(R.id.passwordResetEditText, "n3wpass", DialogAction.POSITIVE);
        assertEquals("Your password has been changed", dialogText());
        // Logging in with the new password proves the change reached the server, not just the
        // screen.
        JSONObject login = post("api/v1/login", new JSONObject().put("phone_number", international(phone))
                .put("password", "n3wpass").put("imei", DEVICE_IMEI));
        assertTrue(login.has("user"));
    }

    @Test
    public void linksOpenTermsEmailShareAndRate() throws Exception {
        openHome();
        Intent terms = select(R.id.nav_terms);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(WebUrls.TERMS, terms.getDataString());

        // Email and share start a chooser, so the intent to inspect is the one wrapped in
        // EXTRA_INTENT.
        Intent email = select(R.id.nav_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{CommunicationUtil.EMAIL_ADDRESS}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent share = select(R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the message resource and the download link joined by a newline.
        assertEquals(home.getString(R.string.share_message) + "\n" + CommunicationUtil.DOWNLOAD_LINK,
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(CommunicationUtil.DOWNLOAD_LINK, select(R.id.nav_rate).getDataString());
    }

    @Test
    public void offlineItemsExplainInsteadOfOpening() throws Exception {
        openHome();
        offline();
        select(R.id.nav_terms);
        assertEquals("Enable your internet connection", dialogText());
        select(R.id.nav_reset);
        // Terms and password reset word the offline message differently: only the reset message
        // ends with a full stop.
        assertEquals("Enable your internet connection.", dialogText());
        // Neither item may start an activity while offline.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
