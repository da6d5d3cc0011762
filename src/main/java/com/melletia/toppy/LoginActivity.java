/*
 * Signs a user in by phone number and password, and lets them request a password reset. A click on
 * the login button runs validate(), which normalises the phone number into the activity fields.
 * LoginAsyncTask then posts the credentials with the device ID and, on HTTP 200, saves the
 * returned user, subscriptions and plans before opening ScannerActivity. A 400 reply opens a
 * dialog that repeats the login against the IMEI-change endpoint with the same stored credentials.
 * The reset link opens a dialog whose number is sent by ForgotPasswordAsyncTask, which shows the
 * server's message.
 */
package com.melletia.toppy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melletia.toppy.model.Plan;
import com.melletia.toppy.model.Subscription;
import com.melletia.toppy.model.User;
import com.melletia.toppy.util.AlertDialogManager;
import com.melletia.toppy.util.Connection;
import com.melletia.toppy.util.DeviceUtil;
import com.melletia.toppy.util.PermissionRequest;
import com.melletia.toppy.util.SharedPrefUtils;
import com.melletia.toppy.util.WebUrls;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the login button and both text links, and onClick
 * dispatches them by view ID.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

	private String TAG = LoginActivity.class.getSimpleName();

	private EditText mPhoneEditText;
	private EditText mPasswordEditText;

	private TextView mForgotPassTextView;
	private TextView mSignUpTextView;

	/**
	 * Holds the activity itself, set in onCreate, and is the Context used for toasts, dialogs,
	 * preferences and device ID lookups.
	 */
	LoginActivity mContext;

	private Button mLoginButton;

	/**
	 * Written by validate() and read later by login() and by the PROCEED callback in changeImei(),
	 * so they always hold the values from the last validation.
	 */
	String mPhoneNumber;
	String mPassword;
	/**
	 * Prefixed to the last nine digits of every phone number before it is sent, for both login and
	 * password reset.
	 */
	String mCountryCode = "+254";

	private ProgressDialog mProgressDialog;
	private EditText mPasswordResetEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= 21){
			// Draw beneath the status bar.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		setContentView(R.layout.activity_login);

		mContext = this;

		mPhoneEditText = (EditText) findViewById(R.id.phone_edit_text);
		mPasswordEditText = (EditText) findViewById(R.id.password_edit_text);

		mForgotPassTextView = (TextView) findViewById(R.id.forgot_password_text_view);
		mSignUpTextView = (TextView) findViewById(R.id.sign_up_text_view);

		mLoginButton = (Button) findViewById(R.id.login_button);

		mForgotPassTextView.setOnClickListener(this);
		mSignUpTextView.setOnClickListener(this);

		mLoginButton.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(mContext);

		// Runs on every creation, after the views and listeners are wired.
		PermissionRequest.getPermissions(this);
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){

			case R.id.login_button:
				login();
				break;

			case R.id.forgot_password_text_view:
				// The reset dialog opens only when a connection is present; offline, only a toast
				// is shown.
				if(Connection.isConnected(mContext)){
					resetPasswordDialog(mContext);
				}else{
					Toast.makeText(mContext, "Enable internet connection", Toast.LENGTH_SHORT).show();
				}

				break;

			case R.id.sign_up_text_view:
				goToSignUp();
				break;
		}
	}

	/**
	 * Every check runs without returning early, so a bad phone number and a short password are
	 * both flagged at once; the result is false if any check fails.
	 */
	private boolean validate(){
		boolean valid = true;

		String _phoneNumber = mPhoneEditText.getText().toString().trim();

		mPassword = mPasswordEditText.getText().toString().trim();

		// convert phone number to match format upon sign up
		// get the last nine digits by removing the whitespaces first
		mPhoneNumber = mCountryCode + StringUtils.substring(_phoneNumber.replaceAll(" ", ""), -9);

		if(!Connection.isConnected(mContext)){
			Toast.makeText(mContext, "Enable internet connection", Toast.LENGTH_SHORT).show();
			valid = false;
		}

		// The format check is applied to the raw typed text, not to the prefixed number built
		// above.
		if(isEmpty(mPhoneNumber) || !DeviceUtil.isValidPhoneNumber(_phoneNumber)){
			mPhoneEditText.setError("enter a valid phone number.");
			valid = false;
		}else{
			mPhoneEditText.setError(null);
		}

		// The password is trimmed first, so surrounding spaces don't count toward the minimum:
		// "abc " fails with length 3.
		if(isEmpty(mPassword) || mPassword.length() < 4){
			mPasswordEditText.setError("should be at least 4 characters.");
			valid = false;
		}else{
			mPasswordEditText.setError(null);
		}

		return valid;
	}

	private void login(){

		if(!validate()){
			onLoginFailed(getResources().getString(R.string.login_failed));
		}else{
			// The button stays disabled while the request runs, which blocks a second request.
			// Every outcome handled in LoginAsyncTask.onPostExecute re-enables it.
			mLoginButton.setEnabled(false);

			LoginAsyncTask loginAsyncTask = new LoginAsyncTask(mContext, mPhoneNumber, mPassword,
					WebUrls.LOGIN_URL);
			loginAsyncTask.execute();
		}
	}

	private void onLoginFailed(String error){
		Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
		mLoginButton.setEnabled(true);
	}

	public void onLoginSuccess(User user){
		// The user ID, API token and device ID are stored before navigation, so they are in place
		// when ScannerActivity starts.
		SharedPrefUtils.instance(mContext).setUserDetails(user.getUserId(), user.getApiToken());
		SharedPrefUtils.instance(mContext).setImei(DeviceUtil.getDeviceID(mContext));

		mLoginButton.setEnabled(true);
		goToHome();
	}

	public boolean isEmpty(String data){
		return TextUtils.isEmpty(data);
	}

	private void goToHome(){
		Intent i = new Intent(LoginActivity.this, ScannerActivity.class);
		// CLEAR_TOP and NEW_TASK together with finish() mean the back button does not return to
		// this screen after login.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	private void goToSignUp(){
		// Unlike goToHome, this does not call finish(), so the login screen stays beneath sign-up.
		Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private void resetPasswordDialog(final Context context){

		MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title("Reset Password")
				.customView(R.layout.reset_password, true)
				.backgroundColor(ContextCompat.getColor(context, R.color.white))
				.positiveText("SEND")
				.negativeText("CANCEL")
				.positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
				.negativeColor(ContextCompat.getColor(context, R.color.colorAccent))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {

						String phoneNumber = mPasswordResetEditText.getText().toString().trim();

						if(TextUtils.isEmpty(phoneNumber) || !DeviceUtil.isValidPhoneNumber(phoneNumber)){
							Toast.makeText(context, "Enter a valid phone number", Toast.LENGTH_SHORT).show();
							// Invalid input opens a fresh dialog with the same context so the user
							// can retry. The new dialog replaces mPasswordResetEditText.
							resetPasswordDialog(context);
						}else{

							// convert phone number to match format upon sign up
							// by removing spaces and keeping the last nine digits
							phoneNumber = mCountryCode + StringUtils.substring(phoneNumber.replaceAll(" ", ""), -9);

							ForgotPasswordAsyncTask asyncTask = new ForgotPasswordAsyncTask(context, phoneNumber);
							asyncTask.execute();
						}
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				});

		MaterialDialog dialog = builder.build();
		// The field must be set after build() and before show(), because the SEND callback reads
		// it. Each call points it at the newest dialog's input.
		mPasswordResetEditText = (EditText) dialog.getCustomView().findViewById(R.id.passwordResetEditText);

		dialog.show();
	}

	// if the IMEI number of device is different from that registered at database level
	public void changeImei(final Context context, String message){

		// Called from LoginAsyncTask on a 400 reply, with the server's message as content. PROCEED
		// starts a new task with the activity's stored mPhoneNumber and mPassword, so the retry
		// sends the same credentials and this device's ID to CHANGE_IMEI_URL.
		new MaterialDialog.Builder(context)
				.content(message)
				.contentColor(ContextCompat.getColor(context, R.color.soft_charcoal))
				.backgroundColor(ContextCompat.getColor(context, R.color.white))
				.positiveText("PROCEED")
				.negativeText("CANCEL")
				.positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// log in again through the IMEI endpoint with this device's IMEI
						LoginAsyncTask loginAsyncTask = new LoginAsyncTask(context, mPhoneNumber, mPassword,
								WebUrls.CHANGE_IMEI_URL);
						loginAsyncTask.execute();
					}})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * A single-use task: onPreExecute and onPostExecute run on the UI thread and doInBackground on
	 * a worker. The url argument selects the endpoint, which is either LOGIN_URL or
	 * CHANGE_IMEI_URL.
	 */
	class LoginAsyncTask extends AsyncTask<Void, Void, String>{

		private final String TAG = LoginAsyncTask.class.getSimpleName();

		OkHttpClient mClient;
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		/**
		 * These fields shadow the activity's fields of the same name, so inside the task they mean
		 * the constructor arguments.
		 */
		String mPhoneNumber;
		String mPassword;
		String mUrl;

		ProgressDialog mProgressDialog;

		/**
		 * Set on the worker thread and read in onPostExecute. It stays 0 if the call throws, but
		 * the result is then empty and takes the empty-response branch.
		 */
		int response_code;

		public LoginAsyncTask(Context context, String phoneNumber, String password, String url){
			mProgressDialog = new ProgressDialog(context);
			mPhoneNumber = phoneNumber;
			mPassword = password;
			mUrl = url;

			// Each task builds its own client, with 10-second connect, read and write timeouts.
			mClient = new OkHttpClient.Builder()
					.connectTimeout(10000, TimeUnit.MILLISECONDS)
					.readTimeout(10000, TimeUnit.MILLISECONDS)
					.writeTimeout(10000, TimeUnit.MILLISECONDS)
					.build();
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params){

			// An empty string tells onPostExecute the request failed. An IOException is logged and
			// leaves the result empty.
			String result = "";

			try {

				RequestBody body = RequestBody.create(JSON, loginDetailsToJSON(mPhoneNumber, mPassword));

				Request request = new Request.Builder()
						.url(mUrl)
						.post(body)
						.build();

				Response response = mClient.newCall(request).execute();

				response_code = response.code();
				result = response.body().string();

			}catch (IOException ex){
				Log.e(TAG, "@login " + ex.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String response){
			super.onPostExecute(response);

			// An empty result covers both a thrown IOException and a reply whose body is empty,
			// whatever its status.
			if(isEmpty(response)){
				closeProgressDialog();
				onLoginFailed("Request could not go through. Please try again.");
			}else{

				try {
					JSONObject jsonObject = new JSONObject(response);

					if(jsonObject == null){
						closeProgressDialog();
						onLoginFailed("Invalid username or password.");
					}else if(response_code == 200){ // login success

						// On 200, the "user" object must carry all six keys. A missing key throws
						// JSONException, which ends in the generic failure below; save() calls
						// already made are not undone here.
						JSONObject userObject = jsonObject.getJSONObject("user");

						User user = new User();
						user.setUserId(userObject.getString("user_id"));
						user.setEmail(userObject.getString("email"));
						user.setPhoneNumber(userObject.getString("phone_number"));
						user.setBalance(userObject.getDouble("balance"));
						user.setImei(userObject.getString("imei"));
						user.setApiToken(userObject.getString("api_token"));
						user.save();

						// get Subscription object from response
						JSONArray subscriptionJsonArray = jsonObject.getJSONArray("subscriptions");
						JSONArray planJsonArray = jsonObject.getJSONArray("plans");

						if(subscriptionJsonArray != null){
							for(int i = 0; i < subscriptionJsonArray.length(); i++){
								JSONObject subscriptionObject = subscriptionJsonArray.getJSONObject(i);

								Subscription subscription = new Subscription();
								subscription.setSubscriptionId(subscriptionObject.getString("id"));
								subscription.setUserId(subscriptionObject.getString("user_id"));
								subscription.setPlanId(subscriptionObject.getString("plan_id"));
								// Start and end dates are read as longs and stored unchanged.
								subscription.setStartDate(subscriptionObject.getLong("start_date"));
								subscription.setEndDate(subscriptionObject.getLong("end_date"));
								subscription.save();
							}
						}

						// get Plan object from response
						if(planJsonArray != null){
							for(int i = 0; i < planJsonArray.length(); i++){
								JSONObject planObject = planJsonArray.getJSONObject(i);

								Plan plan = new Plan();
								plan.setPlanId(planObject.getString("id"));
								plan.setName(planObject.getString("name"));
								plan.setPricePerYear(planObject.getDouble("price_per_year"));
								plan.save();
							}
						}

						closeProgressDialog();
						onLoginSuccess(user);

					}else if(response_code == 404){
						closeProgressDialog();

						// On 404 the server's own "message" text is shown and the button is
						// re-enabled by onLoginFailed.
						String errorMessage = jsonObject.getString("message");
						onLoginFailed(errorMessage);
					}else if(response_code == 400){ // IMEI number is different from that previously registered
						closeProgressDialog();

						String errorMessage = jsonObject.getString("message");
						// This path does not call onLoginFailed, so the button is re-enabled here
						// before the IMEI dialog replaces the normal failure toast.
						mLoginButton.setEnabled(true);
						changeImei(mContext, errorMessage);
					}else{
						closeProgressDialog();
						onLoginFailed("Request could not go through. Please try again.");
					}

				}catch (JSONException ex){
					// Malformed JSON or any missing key ends here with a generic failure, which
					// also re-enables the button.
					closeProgressDialog();
					Log.e(TAG, "@login: " + ex.getMessage());
					onLoginFailed("Request could not go through. Please try again.");
				}
			}
		}

		private void showProgressDialog(){
			mProgressDialog.setMessage("Logging in..");
			// Cancelable lets the user dismiss the dialog with back. The request keeps running and
			// onPostExecute still handles the result.
			mProgressDialog.setCancelable(true);

			// The isShowing guard stops the dialog being shown twice.
			if(!mProgressDialog.isShowing())
				mProgressDialog.show();
		}

		private void closeProgressDialog(){
			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}

		// convert to JSON format
		private String loginDetailsToJSON(String phoneNumber, String password){

			// Returns "" on JSONException, and that empty string would then be posted as the
			// request body.
			String result = "";

			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("phone_number", phoneNumber);
				jsonObject.put("password", password);
				// The device ID is read through the activity's context and sent with every login
				// and IMEI-change request.
				jsonObject.put("imei", DeviceUtil.getDeviceID(LoginActivity.this.mContext));

				result = jsonObject.toString();

			}catch (JSONException ex){
				Log.e(TAG, "@convertLoginToJson: " + ex.getMessage());
			}

			return result;
		}
	}

	/**
	 * Posts a single phone number to RESET_PASSWORD_URL and reports the outcome in an information
	 * dialog from AlertDialogManager.
	 */
	class ForgotPasswordAsyncTask extends AsyncTask<Void, Void, String>{

		OkHttpClient mClient;
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		ProgressDialog mProgressDialog;

		String mPhoneNumber;

		int response_code;
		/**
		 * Kept for the information dialogs shown in onPostExecute.
		 */
		Context context;

		public ForgotPasswordAsyncTask(Context context, String phoneNumber){
			this.context = context;
			mProgressDialog = new ProgressDialog(context);
			mPhoneNumber = phoneNumber;

			mClient = new OkHttpClient.Builder()
					.connectTimeout(10000, TimeUnit.MILLISECONDS)
					.readTimeout(10000, TimeUnit.MILLISECONDS)
					.writeTimeout(10000, TimeUnit.MILLISECONDS)
					.build();
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params){

			String result = "";

			try {

				RequestBody body = RequestBody.create(JSON, resetDetailsToJSON(mPhoneNumber));

				Request request = new Request.Builder()
						.url(WebUrls.RESET_PASSWORD_URL)
						.post(body)
						.build();

				Response response = mClient.newCall(request).execute();

				response_code = response.code();
				// As in LoginAsyncTask, an IOException leaves the result empty and response_code
				// at 0.
				result = response.body().string();

			}catch (IOException ex){
				Log.e(TAG, "@login " + ex.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String response){
			super.onPostExecute(response);
			// The progress dialog is closed before parsing, so it closes on every outcome.
			closeProgressDialog();

			try{
				// An empty response makes this constructor throw JSONException, which leads to the
				// generic retry message.
				JSONObject responseObject = new JSONObject(response);

				// Only 200 and 404 display the server's "message". Any other status with a valid
				// JSON body shows nothing.
				if(response_code == 200){ // if success
					String message = responseObject.getString("message");
					AlertDialogManager.informationDialog(context, message);
				}else if(response_code == 404){
					String message = responseObject.getString("message");
					AlertDialogManager.informationDialog(context, message);
				}

			}catch (JSONException ex){
				Log.e(TAG, "@resetPin " + ex.getMessage());
				AlertDialogManager.informationDialog(context, "Request could not go through. Please try again.");
			}
		}

		private void showProgressDialog(){
			mProgressDialog.setMessage("Resetting password..");
			mProgressDialog.setCancelable(true);

			if(!mProgressDialog.isShowing())
				mProgressDialog.show();
		}

		private void closeProgressDialog(){
			if(mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}

		/**
		 * Builds {"phone_number": ...} as the request body, or returns "" if JSONException is
		 * thrown.
		 */
		private String resetDetailsToJSON(String phoneNumber){

			String result = "";

			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("phone_number", phoneNumber);

				result = jsonObject.toString();

				Log.i(TAG, "@loginDetails: " + result);

			}catch (JSONException ex){
				Log.e(TAG, "@convertLoginToJson: " + ex.getMessage());
			}

			return result;
		}
	}

}
