/*
 * Runs the sign-up screen: it reads email, password, confirmation, country code and phone number
 * from the form, checks them locally, and posts them as JSON to the sign-up endpoint on a
 * background task. validate() copies the trimmed input into the activity's fields, and signUp()
 * then hands those fields to SignUpAsyncTask, so validation must run before each request. The
 * task's onPostExecute picks a path by HTTP status: on 201 it builds and saves a User and opens
 * the login screen, and otherwise it reports a message through onSignUpFailed. The submit button
 * stays disabled from sending until either outcome turns it back on.
 */
package com.melletia.toppy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletia.toppy.model.User;
import com.melletia.toppy.util.AlertDialogManager;
import com.melletia.toppy.util.Connection;
import com.melletia.toppy.util.DeviceUtil;
import com.melletia.toppy.util.PermissionRequest;
import com.melletia.toppy.util.WebUrls;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView profileImageView;
    private final String TAG = SignUpActivity.class.getSimpleName();
    private EditText mPassword;
    private EditText mConfirmPassword;
    private Button mSubmit;
    private TextView mLogin;
    private EditText mPhoneNumber;
    private Context mContext;
    private String phoneNumber;
    private String email;
    private EditText mEmail;
    private String password;
    private EditText mCountryCode;
    private String countryCode;
    private String confirmPassword;
    private static SignUpActivity mSignUpActivity;

    public static SignUpActivity instance(){
        return mSignUpActivity;
    }

    // for immersive theme compatibilities

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Lollipop and later the layout is drawn behind the status bar while keeping stable
        // insets, for the immersive theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }

        setContentView(R.layout.activity_sign_up);

        mSubmit = (Button) findViewById(R.id.submit);
        mLogin  = (TextView) findViewById(R.id.login);
        mPhoneNumber = (EditText) findViewById(R.id.phoneNumber);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mCountryCode = (EditText) findViewById(R.id.countryCode);
        mConfirmPassword = (EditText) findViewById(R.id.confirm_password);
        mContext = this;


        mLogin.setOnClickListener(this);
        mSubmit.setOnClickListener(this);

        // Permission prompts start as soon as the form is set up, before the user submits
        // anything.
        PermissionRequest.getPermissions(this);
    }

    public void signUp() {

        // validate() both checks the form and fills email, password and phoneNumber, which the
        // task below is built from.
        if (!validate()) {
            onSignUpFailed(getResources().getString(R.string.sign_up_failed));
        }else {
            Toast.makeText(mContext, phoneNumber, Toast.LENGTH_SHORT).show();
            // Disabling submit stops a second request while one is running; onSignUpFailed and
            // onSignUpSuccess turn it back on.
            mSubmit.setEnabled(false);
            SignUpAsyncTask signUpAsyncTask = new SignUpAsyncTask(mContext, email, password, phoneNumber);
            signUpAsyncTask.execute();
        }

    }

    public void login(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Shared by local validation and the network task, so each failure path turns submit back on
     * before showing the message dialog.
     */
    public void onSignUpFailed(String message) {
        mSubmit.setEnabled(true);
        AlertDialogManager.informationDialog(mContext, message);
    }

    public void onSignUpSuccess(User user) {
        mSubmit.setEnabled(true);
        /* After signup, redirect user to login */
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes the sign-up screen from the back stack, so Back from the login screen
        // does not return to the form.
        finish();

    }

    public boolean validate() {

        // Every check runs even after an earlier one fails, so all invalid fields get their error
        // marks at once; valid only records whether any check failed.
        boolean valid = true;
        countryCode = mCountryCode.getText().toString().trim();
        email = mEmail.getText().toString().trim();
        password = mPassword.getText().toString().trim();
        confirmPassword = mConfirmPassword.getText().toString().trim();
        String phone = mPhoneNumber.getText().toString().trim();
        // Spaces are stripped and only the last nine characters are kept, with the country code in
        // front: country code 256 and "0712 345 678" give "712345678", so phoneNumber is
        // "256712345678". A phone shorter than nine characters is kept whole. This value is built
        // before the phone is validated, and the phone check below tests the raw text instead.
        phoneNumber = countryCode + StringUtils.substring(phone.replaceAll(" ",""), -9);


        // No connection makes the form invalid, so signUp also shows the generic failure dialog
        // after this toast.
        if (!Connection.isConnected(mContext)){
            Toast.makeText(mContext, "Enable internet connection", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // Check email
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError("enter a valid email address.");
            valid = false;
        } else {
            mEmail.setError(null);
        }

        // check password
        if (password.isEmpty() || password.length() < 4) {
            mPassword.setError("should be at least 4 characters.");
            valid = false;
        } else {
            mPassword.setError(null);
        }

        if (confirmPassword.isEmpty() || password.length() < 4){
            mConfirmPassword.setError("should be at least 4 characters.");
            valid = false;
        }else {
            mConfirmPassword.setError(null);
        }

        // This check runs after the length check on the same field, so its outcome decides which
        // error, if any, the confirmation field finally shows.
        if (!password.contentEquals(confirmPassword)){
            mConfirmPassword.setError("passwords do not match");
            valid = false;
        }else {
            mConfirmPassword.setError(null);
        }

        // check phone number
        if(phone.isEmpty() || !DeviceUtil.isValidPhoneNumber(phone)){
            mPhoneNumber.setError("enter a valid phone number");
            valid = false;
        }else {
            mPhoneNumber.setError(null);
        }

        return valid;
    }

    /**
     * Used by SignUpAsyncTask to treat a null or empty response as a failed request.
     */
    public boolean isEmpty(String str){
        return TextUtils.isEmpty(str);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                signUp();
                break;
            case R.id.login:
                login();
                break;
        }
    }

    /**
     * An inner class rather than a static one, so on completion it can call the activity's
     * isEmpty, onSignUpFailed and onSignUpSuccess. It keeps its own copies of the credentials,
     * taken when it is constructed.
     */
    class SignUpAsyncTask extends AsyncTask <Void,Void,String>{

        private ProgressDialog mProgressDialog;
        OkHttpClient mClient;
        private Context mContext;
        private String email,password;
        private String phoneNumber;
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        /**
         * Written in doInBackground and read in onPostExecute; it stays 0 when the call throws,
         * but that case is already caught by the empty result.
         */
        int response_code;

        public SignUpAsyncTask(Context context,String email, String password, String phoneNumber){
            mProgressDialog = new ProgressDialog(context);
            mContext = context;
            this.email = email;
            this.password = password;
            this.phoneNumber = phoneNumber;
            // Connect, read and write are each limited to 10 * 1000 ms, that is ten seconds.
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                    .build();
        }

        protected void onPreExecute(){
            super.onPreExecute();
            showProgressDialog();
        }


        @Override
        protected String doInBackground(Void... params) {
            // This empty default is how an IOException reaches onPostExecute as a failure.
            String result = "";
            try {
                RequestBody body = RequestBody.create(JSON, signUpDetailsToJSON(email,password,phoneNumber));
                Request request = new Request.Builder()
                        .url(WebUrls.SIGN_UP_URL)
                        .post(body)
                        .build();

                Response response = mClient.newCall(request).execute();
                response_code = response.code();
                result = response.body().string();
            } catch (IOException e) {
                Log.e(TAG,"@login "+e.getMessage());
            }
            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result covers both a failed call and a response with an empty body,
            // whatever its status.
            if (isEmpty(result)){
                hideProgressDialog();
                onSignUpFailed("Request could not go through. Please try again.");
            }else {
                // Only 201 counts as success; a missing or wrongly typed field in the body throws
                // JSONException and falls to the generic failure.
                if (response_code == 201){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject == null){
                            hideProgressDialog();
                            onSignUpFailed("Invalid username or password.");
                        }else {
                            User user = new User();
                            user.setUserId(jsonObject.getString("user_id"));
                            user.setEmail(jsonObject.getString("email"));
                            user.setPhoneNumber(jsonObject.getString("phone_number"));
                            user.setBalance(jsonObject.getDouble("balance"));
                            user.setImei(jsonObject.getString("imei"));
                            user.setApiToken(jsonObject.getString("api_token"));
                            // The user is persisted before the dialog is hidden and the login
                            // screen is opened.
                            user.save();
                            hideProgressDialog();
                            onSignUpSuccess(user);
                        }

                    } catch (JSONException e) {
                        hideProgressDialog();
                        Log.e(TAG,"@login: "+e.getMessage());
                        onSignUpFailed("Request could not go through. Please try again.");
                    }
                }else if (response_code == 403){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.getString("message");
                        hideProgressDialog();
                        onSignUpFailed(message);
                    } catch (JSONException e) {
                        hideProgressDialog();
                        Log.e(TAG,"@signUp "+e.getMessage());
                        onSignUpFailed("Request could not go through. Please try again.");
                    }

                }else {
                    hideProgressDialog();
                    onSignUpFailed("Request could not go through. Please try again.");
                }
            }

        }

        /**
         * The isShowing check keeps a repeated call from showing the dialog twice.
         */
        private void showProgressDialog(){
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Processing ...");
            if(!mProgressDialog.isShowing()){
                mProgressDialog.show();
            }
        }

        /**
         * Because of the isShowing guard, calling this on an already dismissed dialog does
         * nothing; every onPostExecute path calls it before reporting.
         */
        private void hideProgressDialog(){
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
        }

        /**
         * Adds the device id as imei beside the three form values; if any put throws, an empty
         * string is returned and sent as the body.
         */
        private String signUpDetailsToJSON(String email,String password,String phoneNumber){
            String result = "";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email",email);
                jsonObject.put("password",password);
                jsonObject.put("phone_number",phoneNumber);
                jsonObject.put("imei", DeviceUtil.getDeviceID(mContext));
                result = jsonObject.toString();
            } catch (JSONException e) {
                Log.e(TAG,"@convertLoginToJson: "+e.getMessage());
            }
            return result;
        }

    }
}
