/*
 * Static helpers that hand tasks to other apps through implicit intents: writing an email, placing
 * a call, sharing a download message, opening an SMS thread, and viewing the terms page or store
 * listing. Placing a call first checks the CALL_PHONE permission and requests it when missing. The
 * two browser actions first check connectivity and show an information dialog when offline. A
 * missing handler app leads to a toast.
 */
package com.melletia.toppy.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.melletia.toppy.R;

public class CommunicationUtil {

    public static String TAG = CommunicationUtil.class.getSimpleName();
    public static final String EMAIL_ADDRESS = "contact@mail.example";
    public static final String DOWNLOAD_LINK = "https://play.google.com/store/apps/details?id=com.melletia.toppy";
    public static final String TERMS_AND_CONDITIONS = WebUrls.TERMS;

    //Email With Button
    public static void openEmailApp(Activity context) {

        // EXTRA_EMAIL takes an array of recipients; the chooser lets the user pick which mail app
        // to use.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{EMAIL_ADDRESS});
        context.startActivity(Intent.createChooser(emailIntent, "Send mail to toppy..."));
    }

    //Action Call With Button
    public static void actionCall(Activity context, String phoneNumber) {

        // When the permission is missing, this only requests it and places no call, so the user
        // has to trigger the call again after granting it.
        if (PermissionRequest.isCallPhoneEnabled(context)) {

            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            try {

                context.startActivity(intent);

            } catch (SecurityException ex) {
                Log.e(TAG, "@securityException " + ex.getMessage());
            }
        } else {
            PermissionRequest.getPhoneCallPermission(context);
        }
    }

    public static void setShareIntent(Activity context) {
        String msg = context.getResources().getString(R.string.share_message);
        // The store link goes on its own line after the share message from resources.
        msg += "\n" + DOWNLOAD_LINK;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Toppy Download Link");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        context.startActivity(Intent.createChooser(shareIntent, "Tell a friend"));
    }

    public static void sendMessage(Activity context, String number) {
        // The "sms" scheme with the number as its scheme-specific part opens a messaging app
        // already addressed to that number.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null)));
    }

    /**
     * Go To Terms and Conditions Page
     *
     * @param context Context
     */
    public static void viewTermsAndConditions(Context context) {
        try {
            // Checking connectivity first means an offline user sees a dialog instead of a browser
            // error page.
            if (Connection.isConnected(context)) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_AND_CONDITIONS));
                context.startActivity(myIntent);
            } else {
                AlertDialogManager.informationDialog(context, "Enable your internet connection");
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application can handle this request."
                    + " Please install a web browser", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Rate Application
     *
     * @param context Context
     */
    public static void rate(Context context) {
        try {
            if (Connection.isConnected(context)) {
                // Same offline check and missing-browser handling as viewTermsAndConditions, but
                // opening the store listing.
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.melletia.toppy"));
                context.startActivity(myIntent);
            } else {
                AlertDialogManager.informationDialog(context, "Enable your internet connection");
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application can handle this request."
                    + " Please install a web browser", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
