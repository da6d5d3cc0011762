/*
 * Drives a camera screen that reads a printed PIN with the recognizer view and lets the user
 * choose the scan configuration from a tab strip. An accepted PIN becomes a dial string, which is
 * sent through ACTION_CALL. On each resume the activity checks the local database: a locked device
 * gets a blocking dialog, and a missing current subscription leads either to a renewal request
 * posted to the server or to PaymentActivity. A current subscription may instead show a one-time
 * welcome message. mSelectedConfiguration is the shared index that ties the tab strip, the
 * recognizer settings and the parser read in onScanningDone together. Network work runs in two
 * AsyncTasks that post JSON with OkHttp and write returned balances and subscriptions back to the
 * database.
 */
package com.melletia.toppy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.microblink.geometry.Rectangle;
import com.microblink.hardware.SuccessCallback;
import com.microblink.ocr.ScanConfiguration;
import com.microblink.ocr.SlidingTabLayout;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkocr.BlinkOCRRecognitionResult;
import com.microblink.recognizers.blinkocr.BlinkOCRRecognizerSettings;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.util.CameraPermissionManager;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.ScanResultListener;
import com.melletia.toppy.model.Plan;
import com.melletia.toppy.model.Subscription;
import com.melletia.toppy.model.User;
import com.melletia.toppy.util.AlertDialogManager;
import com.melletia.toppy.util.CommunicationUtil;
import com.melletia.toppy.util.Configurator;
import com.melletia.toppy.util.Connection;
import com.melletia.toppy.util.NumberUtil;
import com.melletia.toppy.util.PermissionRequest;
import com.melletia.toppy.util.SharedPrefUtils;
import com.melletia.toppy.util.WebUrls;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ScanResultListener, CameraEventsListener {

    /**
     * Log tag. The inner ForgotPasswordAsyncTask declares no tag of its own, so its log lines also
     * use this one.
     */
    private final String TAG = ScannerActivity.class.getSimpleName();

    private static final int PERMISSION_CAMERA_REQUEST_CODE = 69;

    /**
     * Handed to the recognizer view in onCreate. A key the view rejects makes the activity show a
     * toast and finish.
     */
    private static final String LICENSE_KEY =
            "YOUR-MICROBLINK-LICENSE-KEY";


    /**
     * Camera view that runs recognition. The activity's lifecycle methods forward to it, and each
     * of them checks it for null first.
     */
    private RecognizerView mRecognizerView;

    private ImageButton mFlashButton;
    private View mResultView;
    private TextView mMessage;
    private SlidingTabLayout mTitleIndicator;
    /**
     * mResult holds the last scanned value, and the user can edit it before pressing Accept.
     * mPasswordResetEditText is rebound each time the change-password dialog is built.
     */
    private EditText mResult, mPasswordResetEditText;
    /**
     * Bound to the views of the most recently built top-up dialog. Its OK callback reads them, so
     * they must be reassigned before each show, as buyAirtimeDialog does.
     */
    private RadioButton mSafaricomRadio, mAirtelRadio;
    private EditText mPinEditText;
    /**
     * Torch state as last confirmed by the recognizer. It flips only after a successful
     * setTorchState and is reset to off whenever a camera preview starts.
     */
    private boolean mTorchOn = false;
    private CameraPermissionManager mCameraPermissionManager;

    /**
     * One scan configuration per tab. Their order defines the page index that is used everywhere
     * as mSelectedConfiguration.
     */
    private ScanConfiguration[] mConfiguration = Configurator.createScanConfigurations();
    /**
     * Index into mConfiguration shared by the tab strip, updateUI and onScanningDone. Page
     * positions and the modulo in onBtnAcceptClicked keep it within 0 to length - 1.
     */
    private int mSelectedConfiguration = 0;
    /**
     * Set to this in onCreate and used as the Context for preferences and dialogs, so it is null
     * until onCreate runs.
     */
    private ScannerActivity context;
    /**
     * Percent-encoded '#', appended to dial strings so the tel: URI keeps it as part of the number
     * instead of reading it as a fragment marker.
     */
    private String hash = Uri.encode("#");

    /**
     * Decides what the user may do each time the screen resumes. The device-lock flag is checked
     * before the subscription count matters, so a locked device always gets the lock dialog.
     * Without an active subscription, the user's balance is compared with the first listed plan's
     * getPricePerYear. Enough balance leads to the renewal dialog; too little opens
     * PaymentActivity and finishes this activity. With at least one active subscription, the
     * first-launch message is shown when due.
     */
    public void checkIfUserIsSubscribed() {
        List<Subscription> subscriptions = null;
        List<Plan> plans = null;
        List<User> users = null;

        // Epoch seconds as text, matching the stored start and end dates. A subscription from 100
        // to 200 counts as active when this is 150, and also at exactly 100 or 200, because both
        // bounds are inclusive.
        String currentDate = String.valueOf(System.currentTimeMillis() / 1000);

        // Subscriptions are read from the local database only; no server call is made for this
        // check.
        subscriptions = Subscription.find(Subscription.class, "START_DATE <= ? and END_DATE >= ?", currentDate, currentDate);

        if (SharedPrefUtils.instance(context).isDeviceLocked()) {
            //load alert
            loadDeviceLockDialog(context);

        } else if (subscriptions.size() <= 0) {

            // The first row returned is treated as the plan to renew. Its id is sent to the
            // server, and its yearly price is the threshold for the balance check.
            plans = Plan.listAll(Plan.class);
            Plan annualPlan = plans.get(0);
            String planId = annualPlan.getPlanId();

            String userId = SharedPrefUtils.instance(context).getUserId();

            // The signed-in user is looked up by the id kept in shared preferences.
            users = User.find(User.class, "USER_ID =?", userId);
            User user = users.get(0);

            if (user != null) {
                double balance = user.getBalance();
                // Example: a balance of 1200 against a yearly price of 1000 goes to renewal, while
                // a balance of 999 goes to PaymentActivity. Equal amounts count as enough.
                if (balance >= annualPlan.getPricePerYear()) {
                    //load alert
                    renewSubscription(context, planId);
                } else {
                    Intent intent = new Intent(this, PaymentActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen, so Back from PaymentActivity does not return
                    // to the scanner.
                    finish();
                }

            } else {
                // load payment activity
                Intent intent = new Intent(this, PaymentActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (subscriptions.size() > 0) {
            // Only reached when at least one stored subscription covers the current time.
            isFirstTimeLaunch(context);
        }
    }

    /**
     * Shows a dialog whose only button starts a PaymentAsyncTask for planId when a network
     * connection is present. Without a connection it shows an information dialog, and no renewal
     * is sent. The dialog is not cancelable, so back and outside taps do not close it.
     */
    public void renewSubscription(final Activity context, final String planId) {
        String content = context.getString(R.string.subscription_renewal);
        new MaterialDialog.Builder(context)
                .cancelable(false)
                .content(content)
                .contentColor(ContextCompat.getColor(context, R.color.soft_charcoal))
                .backgroundColor(ContextCompat.getColor(context, R.color.white))
                .positiveText("OK")
                .positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        if (Connection.isConnected(context)) {
                            // A new task is built on each click, since an AsyncTask can be
                            // executed only once.
                            PaymentAsyncTask paymentAsyncTask = new PaymentAsyncTask(context, planId);
                            paymentAsyncTask.execute();
                        } else {
                            AlertDialogManager.informationDialog(context, "Enable your internet connection.");
                        }

                    }
                }).show();
    }

    /**
     * Static so that any activity can show it. The dialog is not cancelable, and its only button
     * finishes the activity that was passed in.
     */
    public static void loadDeviceLockDialog(final Activity context) {
        String content = context.getString(R.string.device_lock_message);
        new MaterialDialog.Builder(context)
                .cancelable(false)
                .content(content)
                .contentColor(ContextCompat.getColor(context, R.color.soft_charcoal))
                .backgroundColor(ContextCompat.getColor(context, R.color.white))
                .positiveText("OK")
                .positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only the activity that showed the dialog is finished.
                        context.finish();
                    }
                }).show();

    }

    /**
     * Shows the first-launch message once. The flag is cleared before the dialog appears, so a
     * later resume skips it even if the dialog was never read.
     */
    public void isFirstTimeLaunch(Context context) {
        if (SharedPrefUtils.instance(context).isFirstTimeLaunch()) {
            String content = getResources().getString(R.string.first_time_launch);
            SharedPrefUtils.instance(context).setFirstTimeLaunch(false);
            AlertDialogManager.informationDialog(context, content);
        }
    }

    /**
     * Sets up the drawer, the account header, the tab strip and the recognizer view, in that
     * order. The recognizer gets its listeners, licence key, recognition settings and scanning
     * region before create() is called. updateUI(false) then only refreshes the message and tab,
     * because the matching settings were just applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // Must be set before the SharedPrefUtils lookup below, which uses it.
        context = this;

        /** navigation drawer **/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerLayout = navigationView.getHeaderView(0);
        TextView accountName = (TextView) headerLayout.findViewById(R.id.textView);

        String userId = SharedPrefUtils.instance(context).getUserId();
        List<User> users = User.find(User.class, "USER_ID =?", userId);
        User user = users.get(0);

        String emailAddress = user.getEmail();
        String emailName = emailAddress.substring(0, emailAddress.lastIndexOf('@'));

        accountName.setText(emailName);

        mRecognizerView = (RecognizerView) findViewById(R.id.rec_view);
        mFlashButton = (ImageButton) findViewById(R.id.btnFlash);
        mResultView = findViewById(R.id.layResult);
        mMessage = (TextView) findViewById(R.id.txtMessage);
        mResult = (EditText) findViewById(R.id.txtResult);
        mTitleIndicator = (SlidingTabLayout) findViewById(R.id.indicator);
        ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
        vp.setAdapter(new SamplePagerAdapter());
        mTitleIndicator.setViewPager(vp);
        mTitleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a tab, by swiping or tapping, makes that page the active
                // configuration. Any previous result is hidden, and the recognizer settings are
                // rebuilt so the matching parser is used.
                mSelectedConfiguration = position;
                mResultView.setVisibility(View.INVISIBLE);
                updateUI(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // set a listener that will listen for camera events
        mRecognizerView.setCameraEventsListener(this);

        // set a listener that will report scanning results
        mRecognizerView.setScanResultListener(this);

        mRecognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);


        /** sets the license key for the recognizer **/

        try {
            mRecognizerView.setLicenseKey(LICENSE_KEY);
        } catch (InvalidLicenceKeyException e) {
            e.printStackTrace();
            Toast.makeText(this, "Invalid license key!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // enable optimized camera parameters for near scan
        mRecognizerView.setOptimizeCameraForNearScan(true);


        // Recognition uses one OCR recognizer with a single parser taken from the current
        // configuration. onScanningDone reads results under the same parser name.
        BlinkOCRRecognizerSettings ocrSett = new BlinkOCRRecognizerSettings();
        ocrSett.addParser(mConfiguration[mSelectedConfiguration].getParserName(),
                mConfiguration[mSelectedConfiguration].getParserSettings());
        RecognitionSettings recognitionSettings = new RecognitionSettings();
        recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{ocrSett});
        mRecognizerView.setRecognitionSettings(recognitionSettings);

        // The scanning region and the metering area in onCameraPreviewStarted use the same four
        // values, so change both together.
        mRecognizerView.setScanningRegion(new Rectangle(0.10f, 0.34f, 0.80f, 0.13f), false);

        // The manager's permission overlay is added over the scan layout only when the manager
        // returns one.
        mCameraPermissionManager = new CameraPermissionManager(this);
        View cameraPermissionView = mCameraPermissionManager.getAskPermissionOverlay();
        if (cameraPermissionView != null) {
            ViewGroup rootView = (ViewGroup) findViewById(R.id.custom_segment_scan_root);
            rootView.addView(cameraPermissionView);
        }

        // create() comes after all settings are applied; start and resume follow from onStart and
        // onResume.
        mRecognizerView.create();

        updateUI(false);

        setTitle("Toppy");
    }

    /**
     * Back first closes an open drawer. Only when the drawer is closed does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs the drawer action for the tapped item, then always closes the drawer and returns true
     * to mark the item as handled. Password reset is offered only when a network connection is
     * present.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_reset) {

            if (Connection.isConnected(context)) {
                resetPasswordDialog(this);
            } else {
                AlertDialogManager.informationDialog(context, "Enable your internet connection.");
            }

        } else if (id == R.id.nav_terms) {
            CommunicationUtil.viewTermsAndConditions(this);
        } else if (id == R.id.nav_email) {
            CommunicationUtil.openEmailApp(this);
        } else if (id == R.id.nav_share) {
            CommunicationUtil.setShareIntent(this);
        } else if (id == R.id.nav_rate) {
            CommunicationUtil.rate(this);
        } else if (id == R.id.nav_payment) {
            // Payment is shown as a dialog fragment, tagged with PaymentFragment.TAG so the
            // fragment manager can find it.
            PaymentFragment paymentFragment = new PaymentFragment();
            paymentFragment.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
            paymentFragment.show(getSupportFragmentManager(), PaymentFragment.TAG);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Supplies one tab per scan configuration. Each page is an empty View, because only the tab
     * titles and the selected position are used.
     */
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mConfiguration.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mConfiguration[position].getTitle(ScannerActivity.this);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = new View(ScannerActivity.this);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Shows the current configuration's message and moves the pager to it. With
     * updateRecognizerSettings true, it also builds fresh recognition settings with that
     * configuration's parser and applies them to the running view through reconfigureRecognizers.
     * onCreate passes false because it has already set the same settings before create().
     */
    private void updateUI(boolean updateRecognizerSettings) {
        mMessage.setText(mConfiguration[mSelectedConfiguration].getText(this));
        // When called from onPageSelected the pager is already on this page. The call matters
        // after onBtnAcceptClicked changes the index in code.
        mTitleIndicator.getViewPager().setCurrentItem(mSelectedConfiguration);
        if (updateRecognizerSettings) {
            RecognitionSettings recognitionSettings = new RecognitionSettings();
            BlinkOCRRecognizerSettings ocrSett = new BlinkOCRRecognizerSettings();
            ocrSett.addParser(mConfiguration[mSelectedConfiguration].getParserName(),
                    mConfiguration[mSelectedConfiguration].getParserSettings());
            recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{ocrSett});

            mRecognizerView.reconfigureRecognizers(recognitionSettings);
        }
    }


    /**
     * Each lifecycle method calls super first and then forwards to the recognizer view method of
     * the same name.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mRecognizerView != null) {
            mRecognizerView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mRecognizerView != null) {
            mRecognizerView.resume();
        }

        // Runs after every resume, so returning from the background repeats the lock and
        // subscription checks.
        checkIfUserIsSubscribed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mRecognizerView != null) {
            mRecognizerView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRecognizerView != null) {
            mRecognizerView.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRecognizerView != null) {
            mRecognizerView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRecognizerView != null) {
            mRecognizerView.changeConfiguration(newConfig);
        }
    }

    /**
     * Called once the camera preview runs. The flash button appears only if the torch is
     * supported, and then the torch state is reset to off with the matching icon. Metering is then
     * limited to the same rectangle as the scanning region.
     */
    @Override
    public void onCameraPreviewStarted() {
        if (mRecognizerView != null && mRecognizerView.isCameraTorchSupported()) {
            mFlashButton.setVisibility(View.VISIBLE);
            mFlashButton.setImageResource(R.drawable.flashlight);
            mTorchOn = false;
        }
        mRecognizerView.setMeteringAreas(new Rectangle[]{new Rectangle(0.10f,
                        0.34f,
                        0.80f,
                        0.13f
                )},
                false);
    }

    @Override
    public void onCameraPreviewStopped() {
    }

    /**
     * Any recognizer error is logged and shown in a dialog that is not cancelable. Its OK button
     * closes the activity.
     */
    @Override
    public void onError(Throwable throwable) {
        Log.e(TAG, "Error: " + throwable);
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Error")
                .setMessage(throwable.getMessage())
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Asks for camera permission again each time the recognizer reports it missing. The answer
     * arrives through onRequestPermissionsResult.
     */
    @Override
    @TargetApi(23)
    public void onCameraPermissionDenied() {
        mCameraPermissionManager.askForCameraPermission();
    }

    @Override
    public void onAutofocusFailed() {
    }

    @Override
    public void onAutofocusStarted(Rect[] rects) {
    }

    @Override
    public void onAutofocusStopped(Rect[] rects) {
    }

    /**
     * Accepts a result only when exactly one OCR result is present. The text is read under the
     * current configuration's parser name, passed through NumberUtil.getExtractedDigits and shown
     * in the editable result field. Null or empty text leaves the result view as it was.
     */
    @Override
    public void onScanningDone(RecognitionResults results) {
        BaseRecognitionResult[] dataArray = results.getRecognitionResults();
        if (dataArray != null && dataArray.length == 1 && dataArray[0] instanceof BlinkOCRRecognitionResult) {
            BlinkOCRRecognitionResult result = (BlinkOCRRecognitionResult) dataArray[0];
            String scanned = result.getParsedResult(mConfiguration[mSelectedConfiguration].getParserName());
            if (scanned != null && !scanned.isEmpty()) {
                mResult.setText(NumberUtil.getExtractedDigits(scanned));
                mResultView.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * All permission answers for this activity are passed to the camera permission manager.
     */
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mCameraPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


/** Button Actions **/

    public void onBtnExitClicked(View view) {
        finish();
    }

    public void onBtnHelpClicked(View view) {
        Toast.makeText(context, "I am a legend", Toast.LENGTH_SHORT).show();
        AlertDialogManager.helpDialog(context);

    }

    /**
     * Requests the opposite of the current torch state. mTorchOn flips only when the callback
     * reports success. The icon update is posted with runOnUiThread, so the view changes on the UI
     * thread whichever thread delivers the callback. A failed request leaves both state and icon
     * unchanged.
     */
    public void onBtnFlashClicked(View view) {
        mRecognizerView.setTorchState(!mTorchOn, new SuccessCallback() {

            @Override
            public void onOperationDone(boolean success) {
                if (success) {
                    mTorchOn = !mTorchOn;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mTorchOn) {
                                mFlashButton.setImageResource(R.drawable.flashlight_inverse);
                            } else {
                                mFlashButton.setImageResource(R.drawable.flashlight);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes the value of NumberUtil.getExtractedDigits for the edited result to the top-up
     * dialog. It then moves to the next configuration cyclically: with three configurations, index
     * 2 becomes (2 + 1) % 3 = 0. The result view is hidden and the recognizer settings are rebuilt
     * for the new index.
     */
    public void onBtnAcceptClicked(View view) {

        String pinString = mResult.getText().toString().trim();
        buyAirtimeDialog(this, NumberUtil.getExtractedDigits(pinString));

        mSelectedConfiguration = (mSelectedConfiguration + 1) % mConfiguration.length;
        mResultView.setVisibility(View.INVISIBLE);
        updateUI(true);
    }

    /**
     * Builds the top-up dialog from a custom layout with two provider radio buttons and a PIN
     * field. The views are looked up after build() and before show(), then saved on the activity
     * so the OK callback can read them. OK forwards the trimmed PIN field, which the user may have
     * edited, with the provider string of the checked radio. With neither radio checked, OK dials
     * nothing.
     */
    public void buyAirtimeDialog(final Context context, final String pinString) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("Top Up")
                .customView(R.layout.top_up, true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {

                        String pinNumber;

                        if (mSafaricomRadio.isChecked()) {
                            pinNumber = mPinEditText.getText().toString().trim();
                            // selectBuyOperation matches this provider string case-insensitively.
                            selectBuyOperation(context, pinNumber, "safaricom");
                        } else if (mAirtelRadio.isChecked()) {
                            pinNumber = mPinEditText.getText().toString().trim();
                            selectBuyOperation(context, pinNumber, "airtel");
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {

                        dialog.dismiss();
                    }
                })
                .positiveText("OK")
                .negativeText("CANCEL");

        MaterialDialog dialog = builder.build();
        View view = dialog.getCustomView();
        mSafaricomRadio = (RadioButton) view.findViewById(R.id.safaricomRadio);
        mAirtelRadio = (RadioButton) view.findViewById(R.id.airtelRadio);
        mPinEditText = (EditText) view.findViewById(R.id.pin);
        // The scanned digits are only a default; the user can change them before pressing OK.
        mPinEditText.setText(pinString);

        dialog.show();

    }

    /**
     * Dials phoneNumber directly with ACTION_CALL when call permission is held. Without it, the
     * permission is requested and nothing is dialled, so the user must choose the operation again
     * after granting. A SecurityException from starting the call is only logged.
     */
    public void actionCall(Activity activity, String phoneNumber) {
        if (PermissionRequest.isCallPhoneEnabled(activity)) {
            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            try {
                activity.startActivity(intent);
            } catch (SecurityException e) {
                Log.e(TAG, "@securityException " + e.getMessage());
            }
        } else {
            PermissionRequest.getPhoneCallPermission(activity);
        }
    }

    /**
     * Offers two operations for the given PIN and provider and dials the resulting string through
     * actionCall. The string is a fixed prefix chosen by operation and provider, then the PIN,
     * then the encoded '#'. Cancel reopens the top-up dialog with the same PIN, so the user can
     * change the provider or the PIN.
     */
    public void selectBuyOperation(final Context context, final String pinNumber, final String providerName) {
        String[] items = {"Load Airtime", "Load Data"};

        MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(context)
                .title("Select operation")
                .items(items)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        String number;
                        // which is 0 for the first item and 1 for the second. The initial
                        // selection of -1 leaves no item checked.
                        switch (which) {

                            case 0:
                                if (providerName.equalsIgnoreCase("safaricom")) {
                                    // Example: a PIN of 1234 under the first item with this
                                    // provider gives *141*1234%23.
                                    number = "*141*" + pinNumber + hash;
                                    actionCall(ScannerActivity.this, number);

                                } else if (providerName.equalsIgnoreCase("airtel")) {
                                    number = "*122*" + pinNumber + hash;
                                    actionCall(ScannerActivity.this, number);
                                }
                                break;

                            // The second item uses the same prefix for both providers.
                            case 1:
                                if (providerName.equalsIgnoreCase("safaricom")) {
                                    number = "*544*" + pinNumber + hash;
                                    actionCall(ScannerActivity.this, number);
                                } else if (providerName.equalsIgnoreCase("airtel")) {
                                    number = "*544*" + pinNumber + hash;
                                    actionCall(ScannerActivity.this, number);
                                }
                                break;
                        }

                        return true;
                    }
                })
                .positiveText("Confirm")
                .negativeText("Cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        buyAirtimeDialog(context, pinNumber);
                    }
                });
        materialDialogBuilder.show();
    }

    /**
     * Builds the change-password dialog and binds its field to mPasswordResetEditText before
     * showing it. SEND trims the input, and fewer than 4 characters shows a toast and builds a
     * fresh dialog. For example, "  abc  " (3 characters after trimming) is rejected, while "abcd"
     * starts a ForgotPasswordAsyncTask.
     */
    private void resetPasswordDialog(final Context context) {

        MaterialDialog.Builder changePasswordDialogBuilder = new MaterialDialog.Builder(context)
                .title("Change Password")
                .customView(R.layout.change_password, true)
                .backgroundColor(ContextCompat.getColor(context, R.color.white))
                .positiveText("SEND")
                .negativeText("CANCEL")
                .positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(context, R.color.colorAccent))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        String passwordString = mPasswordResetEditText.getText().toString().trim();

                        if (TextUtils.isEmpty(passwordString) || (passwordString.length() < 4)) {
                            Toast.makeText(context, "Password should be at least 4 characters", Toast.LENGTH_SHORT).show();
                            // Each retry builds a new dialog and rebinds mPasswordResetEditText,
                            // so the callback always reads the field that is on screen.
                            resetPasswordDialog(context);
                        } else {
                            ForgotPasswordAsyncTask forgotPasswordAsyncTask = new ForgotPasswordAsyncTask(context, passwordString);
                            forgotPasswordAsyncTask.execute();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

        MaterialDialog dialog = changePasswordDialogBuilder.build();
        View view = dialog.getCustomView();
        mPasswordResetEditText = (EditText) view.findViewById(R.id.passwordResetEditText);
        dialog.show();
    }

    /**
     * Posts a renewal request for the user and plan to WebUrls.ACCOUNT_URL and applies the reply
     * to the local database. It must be created on the UI thread, because its constructor builds a
     * ProgressDialog.
     */
    class PaymentAsyncTask extends AsyncTask<Void, Void, String> {

        private final String TAG = PaymentAsyncTask.class.getSimpleName();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        ProgressDialog mProgressDialog;
        String planId;
        Context context;
        String userId;
        OkHttpClient mClient;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute. It stays 0 when the request throws, but the empty-body check
         * handles that case first.
         */
        int response_code;

        public PaymentAsyncTask(Context context, String planId) {
            mProgressDialog = new ProgressDialog(context);

            this.planId = planId;
            this.context = context;

            // Read once at construction. The same id goes into the request body and selects the
            // user row updated on success.
            userId = SharedPrefUtils.instance(context).getUserId();

            // Connecting, reading and writing may each wait at most 10 seconds.
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            // An IOException leaves this empty, and onPostExecute treats an empty reply as a
            // failed connection.
            String json = "";

            try {
                RequestBody body = RequestBody.create(JSON, paymentDetailsToJSON(planId, userId));

                Request request = new Request.Builder()
                        .url(WebUrls.ACCOUNT_URL)
                        .post(body)
                        .build();

                Response response = mClient.newCall(request).execute();

                response_code = response.code();

                json = response.body().string();

            } catch (IOException e) {
                Log.e(TAG, "@payment " + e.getMessage());
            }

            return json;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (TextUtils.isEmpty(response)) {
                closeProgressDialog();
                AlertDialogManager.informationDialog(context, "Your request could not be processed. Check your internet connection.");
            } else {

                try {
                    JSONObject responseObject = new JSONObject(response);

                    // On 404 the dialog shows the server's message field. 201 updates the balance
                    // and stores the returned subscription, so the next resume check finds it once
                    // its dates cover the current time. 200 updates only the balance. Any other
                    // code shows the generic failure message.
                    if (response_code == 404) {
                        if (responseObject != null) {
                            String message = responseObject.getString("message");
                            closeProgressDialog();
                            AlertDialogManager.informationDialog(context, message);
                        }

                    } else if (response_code == 201) {

                        if (responseObject != null) {
                            JSONObject userObject = responseObject.getJSONObject("user");
                            // The first user row with the stored id receives the new balance.
                            User user = User.find(User.class, "USER_ID =?", userId).get(0);
                            user.setBalance(userObject.getDouble("balance"));
                            user.save();

                            JSONObject subscriptionObject = responseObject.getJSONObject("subscription");
                            Subscription subscription = new Subscription();
                            subscription.setSubscriptionId(subscriptionObject.getString("id"));
                            subscription.setUserId(subscriptionObject.getString("user_id"));
                            subscription.setPlanId(subscriptionObject.getString("plan_id"));
                            // Start and end dates are stored as received; checkIfUserIsSubscribed
                            // compares them with the current time in epoch seconds.
                            subscription.setStartDate(subscriptionObject.getLong("start_date"));
                            subscription.setEndDate(subscriptionObject.getLong("end_date"));
                            subscription.save();

                            closeProgressDialog();

                        }

                    } else if (response_code == 200) {
                        if (responseObject != null) {
                            JSONObject userObject = responseObject.getJSONObject("user");
                            User user = User.find(User.class, "USER_ID =?", userId).get(0);
                            user.setBalance(userObject.getDouble("balance"));
                            user.save();
                            closeProgressDialog();
                        }

                    } else {
                        closeProgressDialog();
                        AlertDialogManager.informationDialog(context, "Your request could not be processed. Check your internet connection.");
                    }

                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that lacks a field read above, only
                    // closes the progress dialog and logs; no message is shown.
                    closeProgressDialog();
                    Log.e(TAG, "@login: " + e.getMessage());
                }
            }
        }

        private void showProgressDialog() {
            mProgressDialog.setMessage("Processing payment...");
            // Cancelable, so the user can hide the dialog with Back while the request keeps
            // running.
            mProgressDialog.setCancelable(true);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        private void closeProgressDialog() {
            // The isShowing check allows this call on every result path, even after the user has
            // cancelled the dialog.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        /**
         * Builds {"user_id": ..., "plan_id": ...}. If building the JSON fails, the empty string is
         * posted instead.
         */
        private String paymentDetailsToJSON(String planId, String userId) {
            String json = "";

            JSONObject paymentDetails = new JSONObject();

            try {
                paymentDetails.put("user_id", userId);
                paymentDetails.put("plan_id", planId);

                json = paymentDetails.toString();
                Log.i(TAG, "@paymentDetails: " + json);
            } catch (JSONException e) {
                Log.e(TAG, "@convertLoginToJson: " + e.getMessage());
            }

            return json;
        }

    }

    /**
     * Posts the new password with the user's phone number to WebUrls.RESET_PASSWORD_URL. The
     * progress dialog closes before the reply is examined. Codes 200 and 404 show the server's
     * message field.
     */
    class ForgotPasswordAsyncTask extends AsyncTask<Void, Void, String> {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        Context context;
        ProgressDialog mProgressDialog;
        String mPassword;
        OkHttpClient mClient;
        int response_code;

        public ForgotPasswordAsyncTask(Context context, String password) {
            this.context = context;
            mProgressDialog = new ProgressDialog(context);
            this.mPassword = password;

            mClient = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Left empty on an IOException; onPostExecute then fails to parse it and shows the
            // try-again message.
            String json = "";

            try {
                // resetDetailsToJSON runs here, so its database lookup happens on the background
                // thread.
                RequestBody body = RequestBody.create(JSON, resetDetailsToJSON(mPassword));

                Request request = new Request.Builder()
                        .url(WebUrls.RESET_PASSWORD_URL)
                        .post(body)
                        .build();

                Response response = mClient.newCall(request).execute();

                response_code = response.code();

                json = response.body().string();

            } catch (IOException e) {
                Log.e(TAG, "@login " + e.getMessage());
            }

            return json;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            closeProgressDialog();

            try {
                // The body is parsed before the status code is checked, so any reply without a
                // JSON body goes to the catch below.
                JSONObject responseObject = new JSONObject(response);

                if (response_code == 200) {

                    String message = responseObject.getString("message");
                    AlertDialogManager.informationDialog(context, message);


                } else if (response_code == 404) {

                    String message = responseObject.getString("message");
                    AlertDialogManager.informationDialog(context, message);
                }

            } catch (JSONException e) {
                // Covers a body that is not JSON, including the empty one left by a failed
                // request, and a reply without a message field.
                Log.e(TAG, "@resetPin " + e.getMessage());
                AlertDialogManager.informationDialog(context, "Request could not go through. Please try again.");
            }
        }

        private void showProgressDialog() {
            mProgressDialog.setMessage("Resetting password..");
            // Cancelable like the payment dialog; cancelling only hides it and does not stop the
            // request.
            mProgressDialog.setCancelable(true);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        private void closeProgressDialog() {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        /**
         * Builds {"phone_number": ..., "password": ...} using the phone number of the user whose
         * id is stored in shared preferences. A JSON failure yields an empty body.
         */
        private String resetDetailsToJSON(String password) {
            String json = "";

            JSONObject loginDetails = new JSONObject();

            User user = User.find(User.class, "USER_ID =?", SharedPrefUtils.instance(context).getUserId()).get(0);
            String phoneNumber = user.getPhoneNumber();

            try {
                loginDetails.put("phone_number", phoneNumber);
                loginDetails.put("password", password);

                json = loginDetails.toString();
                // the password is kept out of the log
                Log.i(TAG, "@loginDetails: " + phoneNumber);
            } catch (JSONException e) {
                Log.e(TAG, "@convertLoginToJson: " + e.getMessage());
            }

            return json;
        }
    }

}
