/*
 * Shows the splash layout for 300 ms, then opens the scanner if a user id is stored in shared
 * preferences, or the login screen if none is. The check runs inside a Runnable posted with a
 * delay to a Handler created on the main thread, so the stored id is read only after the delay.
 */
package com.melletia.toppy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.melletia.toppy.util.SharedPrefUtils;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before the stored user id is checked.
     */
    private static int SPLASH_TIME_OUT = 300;
    private static String TAG = SplashScreenActivity.class.getSimpleName();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }

        setContentView(R.layout.activity_splash_screen);
        final Context activity = this;
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        String user = SharedPrefUtils.instance(activity).getUserId();
                        // A null or empty id means nobody is signed in, so the user is sent to log
                        // in.
                        if (isEmpty(user)){
                            Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                            SplashScreenActivity.this.startActivity(i);
                        } else {
                            Log.d(TAG, "@Splash:onAuthStateChanged:signed_out");
                            Intent i = new Intent(SplashScreenActivity.this, ScannerActivity.class);
                            SplashScreenActivity.this.startActivity(i);
                        }
                    }
                }, SPLASH_TIME_OUT);
    }

    private boolean isEmpty(String userId) {
        return TextUtils.isEmpty(userId);
    }

}
