/*
 * Starts a camera text scan as soon as the activity is created, takes the scanned "Pin" field from
 * the result and offers it in a top-up dialog. onCreate asks for permissions and then calls
 * launchCameraView, which gives SegmentScanActivity a license key and the configurations from
 * Configurator and waits for a result under CAMERA_RQ. onActivityResult passes the scanned text
 * through NumberUtil.getExtractedDigits into buyAirtimeDialog. That dialog's OK button builds a
 * dial string from the checked radio button and the edited PIN and hands it to actionCall, while
 * CANCEL starts a new scan. The dialog's views are kept in fields, so the click callbacks always
 * read the most recently built dialog.
 */
package com.melletia.toppy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.microblink.activity.SegmentScanActivity;
import com.microblink.ocr.ScanConfiguration;
import com.melletia.toppy.util.Configurator;
import com.melletia.toppy.util.NumberUtil;
import com.melletia.toppy.util.PermissionRequest;

public class MainActivity extends AppCompatActivity {
    private static final String LICENSE = "YOUR_MICROBLINK_LICENSE_KEY";
    private static final int PERMISSION_RQ = 84;
    /**
     * Request code for the scanner, so onActivityResult acts only on results started by
     * launchCameraView.
     */
    private static final int CAMERA_RQ = 6969;
    private String TAG = MainActivity.class.getSimpleName();
    private RadioButton mSafaricomRadio;
    private RadioButton mAirtelRadio;
    private EditText mPinEditText;
    /**
     * Holds "#" percent-encoded as "%23" so it stays part of the number inside the tel: URI built
     * in actionCall. A bare "#" would start a URI fragment and be cut off the number.
     */
    private String hash = Uri.encode("#");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permissions are requested first, but the scan starts at once without waiting for the
        // user's answer.
        PermissionRequest.getPermissions(this);
        launchCameraView();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Each call opens a new scan screen. It runs from onCreate and again whenever the top-up
     * dialog is cancelled.
     */
    public void launchCameraView() {
        Intent intent = new Intent(this, SegmentScanActivity.class);
        intent.putExtra("EXTRAS_LICENSE_KEY", LICENSE);

        ScanConfiguration[] confArray = Configurator.createScanConfigurations();
        intent.putExtra("EXTRAS_SCAN_CONFIGURATION", confArray);
        startActivityForResult(intent, CAMERA_RQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_RQ) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // The scanner returns its results as a bundle nested inside the extras, and
                    // the PIN text is read from it by the key "Pin".
                    Bundle resultBundle = extras.getBundle("EXTRAS_SCAN_RESULTS");

                    String number = resultBundle.getString("Pin");
                    // The same cleaned digits are shown in the dialog and written to the log.
                    buyAirtimeDialog(MainActivity.this, NumberUtil.getExtractedDigits(number));
                    Log.i(TAG, "@pin: " + NumberUtil.getExtractedDigits(number));
                }
            }
        }
    }


    /**
     * Dials only when the call permission check passes. Otherwise it only asks for the permission
     * and does not dial afterwards, so the user has to press OK again once permission is granted.
     */
    public void actionCall(final Activity context, final String number) {

        if (PermissionRequest.isCallPhoneEnabled(context)) {

            final Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            try {
                context.startActivity(call);
            } catch (SecurityException se) {
                Log.e(TAG, "@securityException " + se.getMessage());
            }
        } else {
            PermissionRequest.getPhoneCallPermission(context);
        }
    }

    /**
     * Builds the dialog first and then looks up its custom views, so the callbacks can read the
     * radio buttons and PIN field when a button is pressed.
     */
    public void buyAirtimeDialog(final Context context, String number) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("Top Up")
                .customView(R.layout.top_up, true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String dial_number;
                        // If neither radio button is checked, nothing is dialed.
                        if (mSafaricomRadio.isChecked()) {
                            // For example, PIN "1234" with the first radio button gives
                            // "*141*1234%23", which is dialed as tel:*141*1234%23.
                            dial_number = "*141*" + mPinEditText.getText().toString().trim() + hash;
                            actionCall(MainActivity.this, dial_number);
                        } else if (mAirtelRadio.isChecked()) {
                            dial_number = "*122*" + mPinEditText.getText().toString().trim() + hash;
                            actionCall(MainActivity.this, dial_number);
                        }

                    }

                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Cancelling goes straight back to a new scan instead of leaving the user
                        // on an empty screen.
                        launchCameraView();
                    }
                })
                .positiveText("OK")
                .negativeText("CANCEL");
        MaterialDialog dialog = builder.build();
        View view = dialog.getCustomView();
        mSafaricomRadio = (RadioButton) view.findViewById(R.id.safaricomRadio);
        mAirtelRadio = (RadioButton) view.findViewById(R.id.airtelRadio);
        mPinEditText = (EditText) view.findViewById(R.id.pin);
        // The extracted digits are prefilled, so the user can correct a misread PIN before
        // dialing.
        mPinEditText.setText(number);
        dialog.show();
    }
}
