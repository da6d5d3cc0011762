/*
 * Tests the scanner home screen: the licence refusal, handling a scanned PIN, the top-up dialogs
 * that build the call, the call permission, and the tab, flash, help and exit controls. topUp is
 * shared with MainActivityTest: it checks an operator, confirms, optionally picks an operation in
 * a second list dialog, and returns the started intent's action and data as one string.
 */
package com.melletia.toppy;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkocr.BlinkOCRRecognitionResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends TestSupport {

    private ScannerActivity scanner() throws Exception {
        loggedIn(signUpOnBackend(newPhone(), "secret"), 0, true);
        ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
        idle();
        return activity;
    }

    private static void scan(ScannerActivity activity, String text) {
        // Builds the result shape a scan delivers: one recognition result with the text under
        // "Pin".
        activity.onScanningDone(new RecognitionResults(new BaseRecognitionResult[]{
                new BlinkOCRRecognitionResult(Collections.singletonMap("Pin", text))}));
    }

    /** Chooses the operator in the Top Up dialog, then the operation; returns what was dialled. */
    static String topUp(android.app.Activity activity, int operatorId, int operation) {
        MaterialDialog topUp = dialog();
        ((RadioButton) topUp.getCustomView().findViewById(operatorId)).setChecked(true);
        topUp.getActionButton(DialogAction.POSITIVE).performClick();
        // A negative operation means no second dialog is expected.
        if (operation >= 0) {
            dialog().setSelectedIndex(operation);
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
        }
        Intent call = shadowOf(activity).getNextStartedActivity();
        // The data prints as a tel: URI with # encoded as %23.
        return call.getAction() + " " + call.getData();
    }

    @Test
    public void licenceIsRefusedAndScanTopsUpBehindIt() throws Exception {
        ScannerActivity activity = scanner();
        // The licence is refused, so a toast shows and the activity starts finishing, yet its
        // views still respond to the calls below.
        assertEquals("Invalid license key!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Only the digits are kept, giving 12345678901234.
        scan(activity, "PIN: 1234 5678 9012 34");
        assertEquals("12345678901234", ((TextView) activity.findViewById(R.id.txtResult)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layResult).getVisibility());

        // Accepting hides the result panel and carries the PIN into the top-up dialog.
        activity.onBtnAcceptClicked(null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layResult).getVisibility());
        assertEquals("12345678901234", ((TextView) dialog().getCustomView().findViewById(R.id.pin)).getText().toString());
        assertEquals(Intent.ACTION_CALL + " tel:*141*12345678901234%23", topUp(activity, R.id.safaricomRadio, 0));
    }

    @Test
    public void operatorAndOperationPickTheUssdCode() throws Exception {
        ScannerActivity activity = scanner();
        activity.buyAirtimeDialog(activity, "5555");
        assertEquals(Intent.ACTION_CALL + " tel:*122*5555%23", topUp(activity, R.id.airtelRadio, 0));
        activity.buyAirtimeDialog(activity, "5555");
        // Operation 1 dials the same code for either operator, as the airtel case below shows,
        // while operation 0 depends on the operator.
        assertEquals(Intent.ACTION_CALL + " tel:*544*5555%23", topUp(activity, R.id.safaricomRadio, 1));
        activity.buyAirtimeDialog(activity, "5555");
        assertEquals(Intent.ACTION_CALL + " tel:*544*5555%23", topUp(activity, R.id.airtelRadio, 1));
    }

    @Test
    public void withoutCallPermissionItIsAskedFor() throws Exception {
        ScannerActivity activity = scanner();
        // With CALL_PHONE denied, confirming asks for the permission instead of dialling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        activity.buyAirtimeDialog(activity, "5555");
        String asked = topUp(activity, R.id.safaricomRadio, 0);
        assertTrue(asked, asked.contains("REQUEST_PERMISSIONS"));
    }

    @Test
    public void tabFlashHelpAndExit() throws Exception {
        ScannerActivity activity = scanner();
        ViewGroup tabs = activity.findViewById(R.id.indicator);
        // One tab, titled from the single scan setup.
        assertEquals(activity.getString(R.string.raw_title), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.raw_msg), ((TextView) activity.findViewById(R.id.txtMessage)).getText().toString());

        ImageButton flash = activity.findViewById(R.id.btnFlash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        idle();
        // Each tap switches the flash icon between its two drawables.
        assertEquals(R.drawable.flashlight_inverse, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        idle();
        assertEquals(R.drawable.flashlight, shadowOf(flash.getDrawable()).getCreatedFromResId());

        activity.onBtnHelpClicked(null);
        assertEquals(activity.getString(R.string.help_msg), dialogText());
        activity.onBtnExitClicked(null);
        // Exit finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
