/*
 * Wraps the "ToppyPref" preferences file. It stores the user id, API key, login flag, device IMEI,
 * lock flag, first-launch flag, and per-fragment hint flags. instance() creates one shared object
 * the first time it is called and returns that same object afterwards. One editor is created in
 * the constructor and reused by every setter, and each setter commits synchronously, so a value is
 * on disk when the setter returns.
 */
package com.melletia.toppy.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

    Context context;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = 0;
    private static SharedPrefUtils instance;
    private static String USER_ID = "userId";
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String PREFER_NAME = "ToppyPref";
    public static  final String API_KEY = "apiKey";
    public static  final String IMEI = "imei";
    public static  final String IS_DEVICE_LOCKED = "IsDeviceLocked";
    public static  final String CURRENCY_SYMBOL = "currency_symbol";

    public SharedPrefUtils(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        this.editor = this.sharedPreferences.edit();
        this.editor.apply();
    }

    public static SharedPrefUtils instance(Context context) {
        // Only the context from the first call is used to open the preferences; contexts passed in
        // later calls are ignored.
        return instance != null ? instance : (instance = new SharedPrefUtils(context));
    }

    public void setUserDetails(String userId, String apiKey) {
        this.editor.putString(USER_ID, userId);
        this.editor.putString(API_KEY, apiKey);
        this.editor.putBoolean(IS_USER_LOGIN, true);
        // Writes the user id, API key and login flag in one commit, so they are stored together.
        this.editor.commit();
    }

    public boolean isUserLoggedIn(){
        return this.sharedPreferences.getBoolean(IS_USER_LOGIN, false);
    }

    public boolean isDeviceLocked(){
        return this.sharedPreferences.getBoolean(IS_DEVICE_LOCKED, false);
    }

    public void setDeviceLocked(){
        this.editor.putBoolean(IS_DEVICE_LOCKED, true);
        this.editor.commit();
    }

    public String getUserId(){
        // Returns "" when no user id has been saved; CheckRegistrationDetails tests for that empty
        // value before locking.
        return this.sharedPreferences.getString(USER_ID, "");
    }

    public void setImei(String imei){
        this.editor.putString(IMEI, imei);
        this.editor.commit();
    }

    public String getImei(){
        // Returns "" when no IMEI has been saved.
        return this.sharedPreferences.getString(IMEI, "");
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        this.editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        this.editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstTimeLaunch(false) is called.
        return this.sharedPreferences.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public boolean isHintShown(String fragmentName) {
        // The fragment name itself is the key, stored in the same file as all the other entries.
        return this.sharedPreferences.getBoolean(fragmentName, false);
    }

    public void setHintAsShown(String fragmentName) {
        this.editor.putBoolean(fragmentName, true);
        this.editor.commit();
    }
}
