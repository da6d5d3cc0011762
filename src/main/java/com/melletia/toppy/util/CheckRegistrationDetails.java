/*
 * Asks the backend for the logged-in user's record and locks the app when the IMEI on the server
 * differs from the one stored on the device. The constructor reads the user id from
 * SharedPrefUtils. doInBackground makes a blocking OkHttp GET off the main thread. onPostExecute
 * then parses the reply on the main thread and may set the lock flag. As an AsyncTask, each
 * instance can be executed only once, so the heartbeat receiver creates a new one each time.
 */
package com.melletia.toppy.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRegistrationDetails extends AsyncTask<Void, Void, String> {

    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    OkHttpClient mClient;
    private static String TAG = CheckRegistrationDetails.class.getSimpleName();
    Context context;
    /**
     * Set in doInBackground and read in onPostExecute; if the request throws, it stays 0, and the
     * reply is never parsed.
     */
    int response_code;
    String userId;

    public CheckRegistrationDetails(Context context) {
        this.context = context;
        this.userId = SharedPrefUtils.instance(context).getUserId();
        // Connecting, reading and writing each give up after 10 seconds.
        this.mClient = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = "";
        try{

            // The user id fills the %s in USER_URL; an empty id leaves the URL ending in "user/".
            String url = String.format(WebUrls.USER_URL, this.userId);
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = this.mClient.newCall(request).execute();
            this.response_code = response.code();
            result = response.body().string();

        }catch(IOException ex){
            Log.e(TAG, "@checkImei " + ex.getMessage());
        }
        // Returns "" when the request failed with an IOException.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        //check imei response
        if(this.response_code == 200) {

            try {

                JSONObject jsonObject = new JSONObject(result);
                // getString throws JSONException when the "imei" key is missing; that is caught
                // below and only logged.
                String imei = jsonObject.getString("imei");
                // Nothing is locked without a stored user id. The stored IMEI defaults to "", so
                // if none was ever saved, any non-empty IMEI from the server counts as a mismatch
                // and locks the app.
                if(!TextUtils.isEmpty(this.userId)) {
                    if (!imei.contentEquals(SharedPrefUtils.instance(this.context).getImei())) {

                        //lock application here
                        SharedPrefUtils.instance(this.context).setDeviceLocked();
                    }
                }

            } catch (JSONException ex) {
                Log.e(TAG, "@result: " + ex.getMessage());
            }
        }
    }
}
