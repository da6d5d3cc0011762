/*
 * Checks the start-up screen that launches the scanner: it asks for permissions, passes the scan
 * setup along, and offers a top-up when a scan result arrives. scanned() returns a result bundle
 * as the scanner's answer, keyed "Pin" like the setup from Configurator.
 */
package com.melletia.toppy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.DialogAction;
import com.microblink.activity.SegmentScanActivity;
import com.microblink.ocr.ScanConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends TestSupport {

    @Test
    public void asksPermissionsAndScannerRefusesLicence() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        Intent scan = shadowOf(main).getNextStartedActivity();
        // The scanner starts before the permission request, so the two intents come out in that
        // order.
        Intent permissions = shadowOf(main).getNextStartedActivity();
        assertEquals(SegmentScanActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(permissions.getAction().contains("REQUEST_PERMISSIONS"));
        // The setups travel as a serialized array, and the first entry is the one Configurator
        // builds.
        ScanConfiguration configuration = (ScanConfiguration) ((Object[]) scan.getSerializableExtra("EXTRAS_SCAN_CONFIGURATION"))[0];
        assertEquals("Pin", configuration.getParserName());

        SegmentScanActivity scanner = Robolectric.buildActivity(SegmentScanActivity.class, scan).setup().get();
        // Without a valid licence the scanner closes at once with RESULT_CANCELED.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    private MainActivity scanned(String pin) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent scan = shadowOf(main).getNextStartedActivity();
        Bundle results = new Bundle();
        results.putString("Pin", pin);
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("EXTRAS_SCAN_RESULTS", results));
        return main;
    }

    @Test
    public void scannedPinTopsUpWithChosenOperator() {
        // Dashes and spaces are dropped, leaving 123456789012, which sits between the operator's
        // prefix and an encoded # (%23).
        MainActivity main = scanned("1234-5678 9012");
        // -1 skips the operation choice, because this screen dials right after the operator is
        // chosen.
        assertEquals(Intent.ACTION_CALL + " tel:*141*123456789012%23", ScannerTest.topUp(main, R.id.safaricomRadio, -1));
        main = scanned("1234-5678 9012");
        assertEquals(Intent.ACTION_CALL + " tel:*122*123456789012%23", ScannerTest.topUp(main, R.id.airtelRadio, -1));
    }

    @Test
    public void cancelStartsScannerAgain() {
        MainActivity main = scanned("1234");
        // Cancelling the top-up dialog goes back to scanning.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(SegmentScanActivity.class.getName(), again.getComponent().getClassName());
    }
}
