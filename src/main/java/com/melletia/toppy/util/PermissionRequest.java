/*
 * Checks and requests runtime permissions for camera, phone calls, external storage, phone state
 * and SMS. Each is...Enabled method returns true on API 22 and below, where permissions are
 * granted at install time; on newer devices it checks the actual grant. Each get... method starts
 * a system request whose result reaches the Activity's onRequestPermissionsResult. The request
 * code is 5 for SMS and call, 67 for camera, 85 for storage, and 1 for the combined request in
 * getPermissions.
 */
package com.melletia.toppy.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {

    private static final int CAMERA_PQ = 67;
    private static final int WRITE_EXTERNAL = 85;

    /**
     * Read SMS
     */
    public static boolean isReadSMSEnabled(Activity context){

        // LOLLIPOP_MR1 is API 22; runtime permission checks apply from API 23 onward.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED);
    }

    public static void getReadSMSPermission(Activity context) {
        // Uses request code 5, the same code as the call permission request, so a result handler
        // cannot tell these two apart by code alone.
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_SMS}, 5);
    }

    /**
     * Call permission
     */
    public static boolean isCallPhoneEnabled(Activity context){

        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                || (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void getPhoneCallPermission(Activity context){
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, 5);
    }

    /**
     * Camera permission
     */
    public static boolean isReadCameraEnabled(Activity context){

        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                || (ContextCompat.checkSelfPermission(context
                , Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Read phone state permission
     */
    public static boolean isReadPhoneStateEnabled(Activity context){

        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                || (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void getReadCameraPermission(Activity context){
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, CAMERA_PQ);
    }

    /**
     * Write to external storage permission
     */
    public static boolean isWriteExternalStorageEnabled(Activity context){

        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                || (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

    }

    public static void getWriteExternalStoragePermission(Activity context){

        ActivityCompat.requestPermissions(context, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL);

    }

    /**
     * All permissions
     */
    public static void getPermissions(Activity context){

        // Collects only the permissions not yet granted. For example, with camera and storage
        // already granted, the request holds CALL_PHONE, READ_PHONE_STATE and READ_SMS, in that
        // order.
        List<String> perms = new ArrayList<>();

        if(!isReadCameraEnabled(context))
            perms.add(Manifest.permission.CAMERA);

        if(!isCallPhoneEnabled(context))
            perms.add(Manifest.permission.CALL_PHONE);

        if(!isWriteExternalStorageEnabled(context))
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(!isReadPhoneStateEnabled(context))
            perms.add(Manifest.permission.READ_PHONE_STATE);

        if(!isReadSMSEnabled(context))
            perms.add(Manifest.permission.READ_SMS);

        // No system dialog is shown when everything is granted; on API 22 and below every check
        // returns true, so nothing is requested.
        if(perms.size() > 0){

            String[] permConv = perms.toArray(new String[0]);

            ActivityCompat.requestPermissions(context, permConv, 1);
        }
    }
}
