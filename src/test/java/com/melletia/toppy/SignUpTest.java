/*
 * Drives the sign-up screen under Robolectric: each test fills the four fields through fill(),
 * clicks submit, and lets the main looper run. It then checks the local User table, the latest
 * dialog and the next started activity. The cases are a successful registration, a phone number
 * the backend already holds, rejected field values, and no network.
 */
package com.melletia.toppy;

import android.widget.EditText;

import com.melletia.toppy.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends TestSupport {

    /**
     * Each call builds a fresh activity, so only the fields set here hold text. The idle() after
     * the click lets the sign-up result reach the activity on the main looper before the caller
     * asserts.
     */
    private SignUpActivity fill(String email, String phone, String password, String confirmation) {
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        type(activity, R.id.email, email);
        type(activity, R.id.phoneNumber, phone);
        type(activity, R.id.password, password);
        type(activity, R.id.confirm_password, confirmation);
        activity.findViewById(R.id.submit).performClick();
        idle();
        return activity;
    }

    @Test
    public void signUpSavesUserAndOpensLogin() {
        String phone = newPhone();
        SignUpActivity activity = fill("jane.doe@mail.example", phone, "secret", "secret");

        // The query expects the number saved in international form: for 0712345001 it looks up
        // +254712345001. get(0) throws if no row was saved.
        User user = User.find(User.class, "PHONE_NUMBER =?", international(phone)).get(0);
        assertEquals("jane.doe@mail.example", user.getEmail());
        // A delta of 0 makes this an exact match on the new user's balance.
        assertEquals(0, user.getBalance(), 0);
        assertStarted(activity, LoginActivity.class);
        // The sign-up screen must close itself, not stay under the login screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takenPhoneShowsServerMessage() throws Exception {
        String phone = newPhone();
        // Registers the same number from this device first, so the form's submit meets a number
        // that is already taken.
        signUpOnBackend(phone, "secret");
        SignUpActivity activity = fill("jane.doe@mail.example", phone, "secret", "secret");

        assertTrue(dialogText().contains("already registered"));
        // No screen may open, and submit must be enabled again so the user can retry.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsSent() {
        // Every value here is expected to be rejected by its field, and abc and abd also differ,
        // which gives the mismatch message.
        SignUpActivity activity = fill("jane.doe", "0712", "abc", "abd");

        assertNotNull(((EditText) activity.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.phoneNumber)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.password)).getError());
        assertEquals("passwords do not match", ((EditText) activity.findViewById(R.id.confirm_password)).getError().toString());
        assertEquals(activity.getString(R.string.sign_up_failed), dialogText());
        // No local user row may be written when validation fails.
        assertEquals(0, User.listAll(User.class).size());
    }

    @Test
    public void offlineIsRefusedAndLoginLinkOpensLogin() {
        // Must run before fill(), so there is no active network when submit is clicked.
        offline();
        SignUpActivity activity = fill("jane.doe@mail.example", newPhone(), "secret", "secret");
        assertEquals(activity.getString(R.string.sign_up_failed), dialogText());
        assertEquals(0, User.listAll(User.class).size());

        // The refused sign-up started nothing, so the next started intent read by assertStarted is
        // the one from this click.
        activity.findViewById(R.id.login).performClick();
        assertStarted(activity, LoginActivity.class);
    }
}
