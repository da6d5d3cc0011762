/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Asks for the camera permission, with an overlay over the scan screen until it is granted. */
public class CameraPermissionManager {

    private static final int REQUEST_CODE = 69;
    private final Activity mActivity;
    private TextView mOverlay;

    public CameraPermissionManager(Activity activity) {
        mActivity = activity;
    }

    public View getAskPermissionOverlay() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        mOverlay = new TextView(mActivity);
        mOverlay.setGravity(Gravity.CENTER);
        mOverlay.setText("The camera permission is needed to scan. Tap to allow it.");
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForCameraPermission();
            }
        });
        return mOverlay;
    }

    public void askForCameraPermission() {
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && mOverlay != null) {
            mOverlay.setVisibility(View.GONE);
        }
    }
}
