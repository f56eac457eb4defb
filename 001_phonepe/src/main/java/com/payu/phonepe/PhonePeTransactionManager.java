/*
 * Drives two flows. checkForPaymentAvailability asks the SDK whether PhonePe can be shown. If it
 * can, a payment-details query is posted, and the session callback is told whether the merchant's
 * options include the PhonePe intent. makePayment posts the merchant's post data to the payment
 * URL, parses the reply into a PaymentRequest and starts PayUPhonePeActivity with it. Network
 * replies arrive in onPayuNetworkAsyncTaskResponse, told apart by the identifier given to each
 * task, and they read the fields set when the flow started.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.phonepe.callbacks.PayUPhonePeCallback;
import com.payu.phonepe.callbacks.PaymentAvailabilityCallback;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PhonePeTransactionManager implements PaymentAvailabilityCallback, PayuNetworkAsyncTaskInterface {


    private PaymentRequest paymentRequest;
    private String postData;
    private String txnId;
    private String merchantKey;
    private String paymentOptionHash;
    private String userCredentials;
    private PayUAnalytics analytics;
    /**
     * Defaults to true; makePayment overwrites it, and parsePaymentRequest copies it into the
     * request.
     */
    private boolean userCacheEnabled =true;
    /**
     * Weak so that the manager does not hold the caller's Activity; each handler fetches it again
     * with get().
     */
    private WeakReference<Activity> activityRef;

    /**
     * Stores the merchant key, hash and credentials for the later query, fills the session URLs
     * and initialises the SDK before shouldShow is asked. The answer arrives in
     * onPaymentAvailabilityResult.
     */
    void checkForPaymentAvailability(final Activity activity, final PayUPhonePeCallback callback, final String paymentHash, final String merchantKey, final String userCredentials) {

        if (callback == null) {
            Log.v("PayU", "Callback " +callback);
            throw new IllegalStateException("PayUPhonePeCallback must not be null");
        }

        // Stored in the session because every later result of this flow is reported through it.
        PhonePeSession.SINGLETON.setCallback(callback);
        this.merchantKey = merchantKey;
        this.paymentOptionHash = paymentHash;
        this.userCredentials = userCredentials;
        activityRef = new WeakReference<>(activity);
        PhonePeUtils.configureUrls(activityRef.get());
        com.phonepe.intent.sdk.api.PhonePe.init(activityRef.get());
        PhonePeUtils.checkShouldShowPhonePe(activityRef, this);
    }


    @Override
    public void onPayuNetworkAsyncTaskResponse(String payuResponse, String urlIdentifier) {

        // "check_payment_option" comes from onPaymentAvailabilityResult and "make_payment" comes
        // from makePayment; other identifiers do nothing.
        switch (urlIdentifier) {

            case "check_payment_option":
                handleCheckPaymentOptionResponse(payuResponse);
                break;

            case "make_payment":
                PhonePeUtils.dismissProgressDialog(activityRef.get());
                launchPaymentActivity(payuResponse);
                break;
        }

    }

    /**
     * A parsed request is passed as a serializable extra together with the stored post data, from
     * which the activity reads key and txnid. A reply that cannot be parsed calls
     * onPaymentOptionFailure with null.
     */
    private void launchPaymentActivity(String payuResponse) {

        PaymentRequest request = parsePaymentRequest(payuResponse);
        if (null != request) {

            analytics.log(PhonePeUtils.buildEventJson(activityRef.get(), "phonepe_make_payment_response", "success", merchantKey, txnId, PhonePeUtils.getAppVersionName(activityRef.get())));
            Intent intent = new Intent(activityRef.get(), PayUPhonePeActivity.class);
            intent.putExtra("paymentRequest", request);
            intent.putExtra("postdata", postData);
            activityRef.get().startActivity(intent);

        } else {
            analytics.log(PhonePeUtils.buildEventJson(activityRef.get(), "phonepe_make_payment_response", "failure", merchantKey, txnId, PhonePeUtils.getAppVersionName(activityRef.get())));
            PhonePeSession.SINGLETON.getCallback().onPaymentOptionFailure(null);
        }

    }

    private void handleCheckPaymentOptionResponse(String payUResponse) {

        Log.v("PayU", " PPintent response check " + payUResponse);
        boolean isPhonePeSupported = isPhonePeSupported(payUResponse);

        // Failure code 1 means the reply lacks the PhonePe intent entry; code 2, used in
        // onPaymentAvailabilityResult, means the SDK said not to show PhonePe.
        if (isPhonePeSupported) {
            PhonePeSession.SINGLETON.getCallback().onPaymentOptionInitialisationSuccess(isPhonePeSupported);
        } else
            PhonePeSession.SINGLETON.getCallback().onPaymentOptionInitialisationFailure(1, "merchant_key_not_register_for_phonepe");

    }

    /**
     * Returns true only for JSON with the path ibiboCodes, then cashcard, then PPINTENT, for
     * example {"ibiboCodes":{"cashcard":{"PPINTENT":{}}}}. Null, empty, malformed or partial
     * replies give false.
     */
    private boolean isPhonePeSupported(String payuResponse) {

        if (payuResponse != null && payuResponse.length() > 0) {
            try {
                JSONObject remainingObj = new JSONObject(payuResponse);
                if (remainingObj.has("ibiboCodes")) {
                    remainingObj = remainingObj.getJSONObject("ibiboCodes");
                    if (remainingObj.has("cashcard")) {
                        remainingObj = remainingObj.getJSONObject("cashcard");
                        if (remainingObj.has("PPINTENT")) {
                            return true;
                        }
                    }
                }
            } catch (JSONException ignored) {
                return false;
            }
        }
        return false;
    }


    @Override
    public void onPaymentAvailabilityResult(boolean isPaymentAvailable) {

        if (isPaymentAvailable) {
            // Analytics is created here because checkForPaymentAvailability does not set it.
            analytics = PayUAnalytics.getInstance(activityRef.get(), "local_cache_analytics");
            PhonePeSession.SINGLETON.setCallback(PhonePeSession.SINGLETON.getCallback());
            PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
            payUNetworkAsyncTaskData.setHttpMethod("POST");
            // The service URL was filled in by configureUrls during checkForPaymentAvailability.
            payUNetworkAsyncTaskData.setUrl(PhonePeSession.SINGLETON.getServiceUrl());
            payUNetworkAsyncTaskData.setPostData(buildPaymentDetailsQuery(merchantKey, paymentOptionHash, userCredentials));

            PayUNetworkAsyncTask payUNetworkAsyncTask = new PayUNetworkAsyncTask(this, "check_payment_option");
            payUNetworkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);

        } else {
            // Also reached when the SDK is not initialised, because checkShouldShowPhonePe then
            // reports false.
            PhonePeSession.SINGLETON.getCallback().onPaymentOptionInitialisationFailure(2, "Phonepe Application not installed.");
        }

    }

    /**
     * Builds the form body without URL encoding. For example, key K, hash H and credentials K:u
     * give "command=payment_related_details_for_mobile_sdk&key=K&hash=H&var1=K:u".
     */
    private String buildPaymentDetailsQuery(String merchantKey, String paymentOptionHash, String userCredentials) {

        final String COMMAND = "command=payment_related_details_for_mobile_sdk";
        final String KEY = "&key=";
        final String HASH = "&hash=";
        final String VAR1 = "&var1=";

        return COMMAND + KEY + merchantKey + HASH + paymentOptionHash + VAR1 + userCredentials;
    }


    /**
     * Sets up analytics, the session callback and the dialog view, then POSTs the post data to the
     * session's post URL with the progress dialog showing. The reply arrives tagged
     * "make_payment".
     */
    void makePayment(final PayUPhonePeCallback callback,final Activity activity, String postData, boolean isUserCacheEnabled, View view) {

        analytics = PayUAnalytics.getInstance(activity, "local_cache_analytics");
        activityRef = new WeakReference<>(activity);
        this.userCacheEnabled = isUserCacheEnabled;
        this.postData = postData;
        PhonePeUtils.configureUrls(activityRef.get());
        // This check runs after configureUrls, so the session URLs are already set even when it
        // throws.
        if (callback == null) {
            throw new IllegalStateException("PayUPhonePeCallback must not be null");
        }
        // Key and txnid are read from the caller's post data, before the flag below is appended,
        // and are used to tag analytics.
        merchantKey = PhonePeUtils.parseQueryString(postData).get("key");
        txnId = PhonePeUtils.parseQueryString(postData).get("txnid");

        PhonePeUtils.sendDeviceAnalytics(merchantKey, activityRef.get(), postData);
        analytics = PayUAnalytics.getInstance(activity, "local_cache_analytics");
        PhonePeSession.SINGLETON.setCallback(callback);
        PhonePeSession.SINGLETON.setView(view);
        // The flag is added both to the body that is sent and to the stored postData, so the
        // activity receives it as well.
        postData = postData.concat("&txn_s2s_flow=2");
        this.postData = postData;
        PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
        payUNetworkAsyncTaskData.setUrl(PhonePeSession.SINGLETON.getPostUrl());
        payUNetworkAsyncTaskData.setHttpMethod("POST");
        payUNetworkAsyncTaskData.setPostData(postData);
        PhonePeUtils.showProgressDialog(activityRef.get(), PhonePeSession.SINGLETON.getView());
        PayUNetworkAsyncTask payUNetworkAsyncTask = new PayUNetworkAsyncTask(this, "make_payment");
        payUNetworkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);

    }

    /**
     * A new manager starts with paymentRequest null, and only the "encodedData" branch creates it.
     * A reply without that field therefore makes a later setter throw NullPointerException, which
     * is caught and gives null, as malformed JSON does.
     */
    private PaymentRequest parsePaymentRequest(String response) {
        if (null != response && response.trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("encodedData")) {
                    paymentRequest = new PaymentRequest();
                    paymentRequest.setEncodedData(jsonObject.getString("encodedData"));
                }
                if (jsonObject.has("checksum"))
                    paymentRequest.setChecksum(jsonObject.getString("checksum"));

                if (jsonObject.has("callbackUrl"))
                    paymentRequest.setCallbackUrl(jsonObject.getString("callbackUrl"));
                if (jsonObject.has("returnUrl"))
                    paymentRequest.setReturnUrl(jsonObject.getString("returnUrl"));
                paymentRequest.setUserCacheEnabled(userCacheEnabled);
                return paymentRequest;
            } catch (JSONException | NullPointerException ignored) {
                return null;
            }
        }
        return null;
    }

}
