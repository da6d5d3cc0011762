/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The SDK's ready-made scan screen. The stand-in accepts no licence key (the one given in
 * EXTRAS_LICENSE_KEY included), so it refuses to scan and returns RESULT_CANCELED.
 */
public class SegmentScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
