/*
 * Reads an identifier for the device and checks the format of a phone number.
 */
package com.melletia.toppy.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtil {

    public static String getDeviceID(Context mContext) {

        String deviceId;
        TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Uses the telephony device id when one is returned and falls back to the ANDROID_ID
        // setting when it is null.
        String IMEI = tManager.getDeviceId();

        if (IMEI != null) {
            deviceId = IMEI;
        } else {
            deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    public static boolean isValidPhoneNumber(String phoneNumber) {
        // Allows an optional leading plus sign followed by 10 to 13 digits, once spaces are
        // removed; for example "0712 345 678" becomes "0712345678", whose ten digits match.
        String regexStr = "^[+]?[0-9]{10,13}$";

        phoneNumber = phoneNumber.replaceAll(" ", "");

        if (phoneNumber.matches(regexStr)) {
            return true;
        }
        return false;
    }
}
