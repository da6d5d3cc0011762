/*
 * Runs the same payment flow as a dialog fragment. It shows the first stored plan's price, opens a
 * SIM toolkit app or a code-entry dialog, and posts the code with the plan and user ids through
 * PaymentAsyncTask. After a 201 or 200 reply it stores the updated balance, and for 201 also a
 * Subscription, then dismisses itself instead of opening another screen. Failures are reported
 * through information dialogs. The host activity supplies mContext in onViewCreated, which must
 * run before either button is pressed.
 */
package com.melletia.toppy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.melletia.toppy.util.SharedPrefUtils;
import com.melletia.toppy.util.WebUrls;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends DialogFragment implements View.OnClickListener {
    public static String TAG = PaymentFragment.class.getSimpleName();
    private Context mContext;
    private Button mPesa;
    private Button mCheckout;
    private EditText mPaymentCode;
    private String planId;

    /**
     * The framework needs an empty public constructor to recreate the fragment.
     */
    public PaymentFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_payment, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity serves as the context for dialogs, toasts and connectivity checks.
        mContext = getActivity();
        TextView instruction = (TextView) view.findViewById(R.id.guide);
        mPesa = (Button) view.findViewById(R.id.mpesa);
        mCheckout = (Button) view.findViewById(R.id.checkout);
        final String payment = getResources().getString(R.string.payment);

        // Needs at least one stored Plan, otherwise get(0) throws. Only the first plan is ever
        // priced or paid.
        Plan plan = Plan.listAll(Plan.class).get(0);
        planId = plan.getPlanId();
        // The yearly price is rounded for the instruction text, so 999.4 shows as 999.
        long amount = Math.round(plan.getPricePerYear());
        mCheckout.setOnClickListener(this);
        mPesa.setOnClickListener(this);
        String instructionString = String.format(payment, amount);
        instruction.setText(instructionString);
        // Works only when the fragment is shown as a dialog, because getDialog() is null when it
        // is embedded in a layout.
        getDialog().setTitle("Make Payment");


    }


    /**
     * Inner class so the reply handler can reach the fragment's isEmpty and closeFragment. It
     * sends one payment and applies the server's reply to local records.
     */
    class PaymentAsyncTask extends AsyncTask<Void, Void, String> {
        private final String TAG = PaymentAsyncTask.class.getSimpleName();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient mClient;
        ProgressDialog mProgressDialog;
        String planId;
        String code;
        String userId;
        Context context;
        /**
         * Filled on the worker thread once a response arrives. It remains 0 after an IOException,
         * although the empty-body check catches that case first.
         */
        int response_code;

        /**
         * The user id comes from shared preferences when the task is created, and the client's
         * timeouts are 10 seconds to connect and 60 seconds to read or write.
         */
        public PaymentAsyncTask(Context context, String code, String planId) {
            mProgressDialog = new ProgressDialog(context);
            this.code = code;
            this.planId = planId;
            this.context = context;
            userId = SharedPrefUtils.instance(context).getUserId();
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .readTimeout(60000, TimeUnit.MILLISECONDS)
                    .writeTimeout(60000, TimeUnit.MILLISECONDS)
                    .build();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }


        @Override
        protected String doInBackground(Void... params) {
            // An IOException leaves this empty, which is the signal onPostExecute uses for a
            // network failure.
            String background_response = "";
            try {
                RequestBody body = RequestBody.create(JSON, paymentDetailsToJSON(code, planId, userId));
                Request request = new Request.Builder()
                        .url(WebUrls.PAYMENT_URL)
                        .post(body)
                        .build();
                Response response = mClient.newCall(request).execute();
                response_code = response.code();
                background_response = response.body().string();
            } catch (IOException ie) {
                Log.e(TAG, "@payment " + ie.getMessage());
            }
            return background_response;

        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            // Empty data covers both an unreachable server and an empty reply, and both get the
            // same connection message.
            if (PaymentFragment.this.isEmpty(data)) {
                closeProgressDialog();
                AlertDialogManager.informationDialog(context, "Your request could not be processed. Check your internet connection.");
            } else {
                try {
                    // A reply that is not a JSON object throws JSONException here. Only the
                    // progress dialog closes, and the error is logged without telling the user.
                    JSONObject jsonObject = new JSONObject(data);

                    // A 404 reply's "message" field is shown directly to the user.
                    if (response_code == 404) {
                        if (null != jsonObject) {
                            String message = jsonObject.getString("message");
                            closeProgressDialog();
                            AlertDialogManager.informationDialog(context, message);

                        }
                    } else if (response_code == 201) {
                        if (null != jsonObject) {
                            JSONObject userObject = jsonObject.getJSONObject("user");
                            // Updates the first stored User whose USER_ID matches. Such a row must
                            // exist for get(0) to succeed.
                            User user = User.find(User.class, "USER_ID =?", userId).get(0);
                            user.setBalance(userObject.getDouble("balance"));
                            user.save();


                            // The 201 reply's "subscription" fields, with dates read as longs, are
                            // stored as a new Subscription record.
                            JSONObject subscriptionObject = jsonObject.getJSONObject("subscription");
                            Subscription subscription = new Subscription();
                            subscription.setSubscriptionId(subscriptionObject.getString("id"));
                            subscription.setUserId(subscriptionObject.getString("user_id"));
                            subscription.setPlanId(subscriptionObject.getString("plan_id"));
                            subscription.setStartDate(subscriptionObject.getLong("start_date"));
                            subscription.setEndDate(subscriptionObject.getLong("end_date"));
                            subscription.save();


                            closeProgressDialog();
                            // Success here only dismisses the fragment. The balance and
                            // subscription are already saved when it closes.
                            PaymentFragment.this.closeFragment();
                        }
                    } else if (response_code == 200) {
                        if (null != jsonObject) {
                            JSONObject userObject = jsonObject.getJSONObject("user");
                            User user = User.find(User.class, "USER_ID =?", userId).get(0);
                            user.setBalance(userObject.getDouble("balance"));
                            user.save();
                            closeProgressDialog();
                            PaymentFragment.this.closeFragment();

                        }
                    } else {
                        // Any other status code gets a generic try-again message.
                        closeProgressDialog();
                        AlertDialogManager.informationDialog(context, "Your request could not be processed. Try again.");
                    }

                } catch (JSONException je) {
                    closeProgressDialog();
                    Log.e(TAG, "@login: " + je.getMessage());
                }
            }

        }

        private void showProgressDialog() {
            mProgressDialog.setMessage("Processing payment...");
            // Cancelable, so the user can hide the progress dialog while the request is still
            // running.
            mProgressDialog.setCancelable(true);
            if (!mProgressDialog.isShowing())
                mProgressDialog.show();
        }

        private void closeProgressDialog() {
            // Guarded by isShowing, so an extra call after the user dismissed the dialog does
            // nothing.
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }

        // Payment details to JSON Object
        private String paymentDetailsToJSON(String code, String planId, String userId) {
            // Builds the body with keys payment_code, user_id and plan_id. A JSONException leaves
            // it as an empty string, which is still sent.
            String rv = "";
            JSONObject paymentDetails = new JSONObject();
            try {
                paymentDetails.put("payment_code", code);
                paymentDetails.put("user_id", userId);
                paymentDetails.put("plan_id", planId);

                rv = paymentDetails.toString();
                Log.i(TAG, "@loginDetails: " + rv);
            } catch (JSONException je) {
                Log.e(TAG, "@convertLoginToJson: " + je.getMessage());

            }
            return rv;
        }
    }

    /**
     * mPaymentCode points at the code field of the most recently built dialog. An empty code shows
     * a toast and opens a new dialog rather than keeping this one open.
     */
    private void paymentDialog(final Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("Payment")
                .customView(R.layout.payment_code, true)
                .backgroundColor(ContextCompat.getColor(context, R.color.white))
                .positiveText("SEND")
                .negativeText("CANCEL")
                .positiveColor(ContextCompat.getColor(context, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(context, R.color.colorAccent))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        String paymentCode = mPaymentCode.getText().toString().trim();
                        if (isEmpty(paymentCode)) {
                            Toast.makeText(context, "Payment Code cannot be empty", Toast.LENGTH_SHORT).show();
                            paymentDialog(context);
                        } else {
                            // Connectivity is checked with mContext, while the task is given the
                            // context passed to paymentDialog.
                            if (Connection.isConnected(mContext)) {
                                PaymentAsyncTask paymentAsyncTask = new PaymentAsyncTask(context, paymentCode, planId);
                                paymentAsyncTask.execute();
                            } else
                                AlertDialogManager.informationDialog(context, "Enable your internet connection.");
                        }
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                    }
                });

        MaterialDialog dialog = builder.build();
        View view = dialog.getCustomView();
        mPaymentCode = (EditText) view.findViewById(R.id.paymentCode);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mpesa: {
                try {
                    // Each toolkit launch goes through the host activity's package manager. A
                    // missing package yields a null intent that makes startActivity throw, so the
                    // next option is tried and finally an instruction dialog is shown.
                    startActivity(getActivity().getPackageManager().getLaunchIntentForPackage("com.android.stk"));
                } catch (Exception e1) {
                    try {
                        startActivity(getActivity().getPackageManager().getLaunchIntentForPackage("com.mediatek.StkSelection"));
                    } catch (Exception e2) {
                        AlertDialogManager.informationDialog(mContext, "Go to your Sim Toolkit and Select M-Pesa");
                    }
                }
                break;
            }
            case R.id.checkout: {
                paymentDialog(mContext);
                break;
            }
            default:
                break;
        }
    }

    public boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }


    /**
     * Called by the payment task after a successful reply to remove the payment UI.
     */
    public void closeFragment() {
        this.dismiss();
    }
}
