/*
 * Runs one PhonePe SDK debit for a payment and reports how it ended. onCreate reads the serialized
 * PaymentRequest and the raw post data from the launching intent, builds a TransactionRequest and
 * starts the SDK activity for a result. When that activity returns, the result code and any STATUS
 * extra become a "status=..." form body, which is POSTed to the request's return URL on a
 * background task. The server's JSON reply goes to the callback shared through PhonePeSession as a
 * success or a failure, and then the activity finishes. onDestroy logs the SDK user out unless the
 * request asked to keep the user cache.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.phonepe.intent.sdk.api.PhonePeInitException;
import com.phonepe.intent.sdk.api.TransactionRequest;
import com.phonepe.intent.sdk.api.TransactionRequestBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUPhonePeActivity extends Activity implements PayuNetworkAsyncTaskInterface {

    /**
     * Key read from the SDK result extras to get the payment status.
     */
    private final String statusKey = "STATUS";
    /**
     * Matched in onActivityResult; results carrying any other request code are not handled here.
     */
    private int requestCode = 1001;
    /**
     * Set only in verifyPaymentStatus, and read later by the response handler for the progress
     * dialog and analytics.
     */
    private WeakReference<Activity> activityRef;
    private PaymentRequest paymentRequest;
    private PayUAnalytics analytics;
    private String merchantKey;
    /**
     * Extra headers for the debit request; they stay null when the payment request has no callback
     * URL.
     */
    private Map<String, String> headers;
    /**
     * The transaction id and merchant key are parsed from the post data only to tag analytics
     * events.
     */
    private String txnId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before getTransactionIntent is called; that call can still throw
        // PhonePeInitException, which is caught below.
        com.phonepe.intent.sdk.api.PhonePe.init(this);
        analytics = PayUAnalytics.getInstance(this, "local_cache_analytics");
        // Must run before the callback-URL check, because paymentRequest is only filled from the
        // intent extras here.
        loadIntentExtras();

        // When a callback URL is present, two headers pass it to the SDK and set its mode to POST.
        if (!TextUtils.isEmpty(paymentRequest.getCallbackUrl())) {
            headers = new HashMap<>();
            headers.put("X-CALLBACK-URL", paymentRequest.getCallbackUrl());
            headers.put("X-CALLBACK-MODE", "POST");
        }

        // The checksum and encoded data come unchanged from the server reply that
        // PhonePeTransactionManager parsed; the debit path is fixed.
        TransactionRequest request = new TransactionRequestBuilder()
                .setChecksum(paymentRequest.getChecksum())
                .setData(paymentRequest.getEncodedData())
                .setUrl("/v3/debit")
                .setHeaders((HashMap) headers)
                .build();

        try {
            analytics.log(PhonePeUtils.buildEventJson(this, "payment_option", "phonepe_sdk", merchantKey, txnId, PhonePeUtils.getAppVersionName(this)));
            // The SDK's result comes back in onActivityResult under requestCode.
            startActivityForResult(com.phonepe.intent.sdk.api.PhonePe.getTransactionIntent(request), requestCode);
        } catch (PhonePeInitException e) {
            analytics.log(PhonePeUtils.buildEventJson(this, "exception_phone_pe", e.getMessage(), merchantKey, txnId, PhonePeUtils.getAppVersionName(this)));
            // "status=CANCELLED" is verified without reading the null intent, and the server's
            // reply reaches the callback.
            verifyPaymentStatus(RESULT_CANCELED, null);
            e.printStackTrace();
        }
    }

    private void loadIntentExtras() {
        // These extra names must match the ones PhonePeTransactionManager.launchPaymentActivity
        // puts on the intent.
        paymentRequest = (PaymentRequest) getIntent().getSerializableExtra("paymentRequest");
        String postData = getIntent().getStringExtra("postdata");
        // For post data "key=K&txnid=T1", txnId becomes "T1" and merchantKey becomes "K"; a field
        // that is absent yields null.
        txnId = PhonePeUtils.parseQueryString(postData).get("txnid");
        merchantKey = PhonePeUtils.parseQueryString(postData).get("key");
        Log.v("PayU", "Txn ID " + txnId);
        Log.v("PayU", "Merchant ID  " + merchantKey);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass.
        if (requestCode == this.requestCode) {

            if (resultCode == RESULT_OK) {
                analytics.log(PhonePeUtils.buildEventJson(this, "phonepe_payment_app_response", "result_ok", merchantKey, txnId, PhonePeUtils.getAppVersionName(this)));
            } else if (resultCode == RESULT_CANCELED) {
                analytics.log(PhonePeUtils.buildEventJson(this, "phonepe_payment_app_response", "result_cancelled", merchantKey, txnId, PhonePeUtils.getAppVersionName(this)));
            }
            // Every result code, including codes other than OK and cancelled, leads to a status
            // check with the server.
            verifyPaymentStatus(resultCode, data);
        }
    }

    /**
     * Posts the derived status to the return URL while the progress dialog shows the session's
     * custom view, or the default one. The reply comes back through onPayuNetworkAsyncTaskResponse
     * tagged "verify_payment".
     */
    private void verifyPaymentStatus(int resultCode, Intent data) {
        PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
        payUNetworkAsyncTaskData.setUrl(paymentRequest.getReturnUrl());
        payUNetworkAsyncTaskData.setPostData(buildStatusPostData(resultCode, data));
        payUNetworkAsyncTaskData.setHttpMethod("POST");
        // Stored so that onPayuNetworkAsyncTaskResponse and handlePaymentResult can reach the
        // activity later.
        activityRef = new WeakReference<Activity>(this);
        PhonePeUtils.showProgressDialog(activityRef.get(), PhonePeSession.SINGLETON.getView());
        PayUNetworkAsyncTask networkAsyncTask = new PayUNetworkAsyncTask(this, "verify_payment");
        networkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);

    }

    /**
     * Turns the SDK result into a form body. A cancelled result gives "status=CANCELLED". Any
     * other result copies the STATUS extra, so a STATUS value v gives "status=v". If there are no
     * extras or no STATUS, it falls back to CANCELLED.
     */
    private String buildStatusPostData(int resultCode, Intent data) {
        String value = "status=";
        if (resultCode == RESULT_CANCELED) {
            return value.concat("CANCELLED");
        } else if (data != null) {
            Bundle bundle = data.getExtras();
            if (null != bundle && null != bundle.getString(statusKey)) {
                return value.concat(bundle.getString(statusKey));
            }
        }
        return value.concat("CANCELLED");
    }

    /**
     * Only a status equal to "failure", ignoring case, goes to onPaymentOptionFailure. Every other
     * status, including unexpected ones, is reported as success. The activity finishes in both
     * cases.
     */
    private void handlePaymentResult(String payuResponse) {
        if (getPaymentStatus(payuResponse).equalsIgnoreCase("failure")) {
            analytics.log(PhonePeUtils.buildEventJson(this, "trxn_status_phonepe_sdk", "failure_transaction", merchantKey, txnId, PhonePeUtils.getAppVersionName(this)));
            PhonePeSession.SINGLETON.getCallback().onPaymentOptionFailure(payuResponse);
        } else {
            analytics.log(PhonePeUtils.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_phonepe_sdk", "success_transaction", merchantKey, txnId, PhonePeUtils.getAppVersionName(this)));
            PhonePeSession.SINGLETON.getCallback().onPaymentOptionSuccess(payuResponse);
        }
        finish();
    }

    /**
     * Reads the top-level "status" field of the server reply; a reply that is not JSON, or that
     * lacks the field, counts as "failure".
     */
    public String getPaymentStatus(String payuResponse) {
        try {
            JSONObject jsonObject = new JSONObject(payuResponse);
            if (!jsonObject.has("status"))
                return "failure";
            return jsonObject.getString("status");
        } catch (JSONException e) {
            return "failure";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeping the SDK session is opt-in through the flag that makePayment copied into the
        // request; without it the SDK user is logged out when this screen is destroyed.
        if (!paymentRequest.isUserCacheEnabled()) {
            try {
                com.phonepe.intent.sdk.api.PhonePe.logout();
            } catch (PhonePeInitException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPayuNetworkAsyncTaskResponse(String payuResponse, String urlIdentifier) {

        // Only the status-check task started in verifyPaymentStatus is handled here.
        if ("verify_payment".equals(urlIdentifier)) {

            PhonePeUtils.dismissProgressDialog(activityRef.get());
            handlePaymentResult(payuResponse);

        }
    }
}
