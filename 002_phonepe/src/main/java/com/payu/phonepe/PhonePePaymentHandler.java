/*
 * Starts a PhonePe payment before PayUPhonePeActivity takes over. initialize asks the web service
 * whether the merchant has the PPINTENT option and reports the answer through the controller's
 * callback. makePayment initialises the PhonePe SDK and checks app availability, and onResponse
 * then picks the flow: if available, the post data plus an s2s flag is posted to the post URL and
 * the reply is parsed into a PaymentRequest that opens the activity in intent mode; otherwise the
 * post data, with PPINTENT replaced by PHONEPE, opens the activity in collect mode. Network
 * replies return through onPayuNetworkAsyncTaskResponse, keyed by the tag each task was created
 * with.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.phonepe.callbacks.PayUPhonePeCallback;
import com.payu.phonepe.callbacks.ShouldShowCallback;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for operations related to PhonePe Payment Options
 */
public class PhonePePaymentHandler implements PayuNetworkAsyncTaskInterface, ShouldShowCallback {

    private WeakReference<Activity> activityRef;
    private PaymentRequest paymentRequest;
    private String transactionId;
    private PayUPhonePeCallback callback;
    /**
     * Set by initialize for the availability check; startPayment overwrites merchantKey from the
     * post data.
     */
    private String merchantKey, paymentOptionHash;
    /**
     * postData is rewritten in startPayment before it is sent, either with the option code swapped
     * or with the s2s flag appended.
     */
    private String userCredentials, postData;
    private PayUAnalytics analytics;
    /**
     * Defaults to true until makePayment overwrites it; parsePaymentRequest copies it into each
     * request it returns.
     */
    private boolean userCacheEnabled = true;
    private View customDialogView;

    /**
     * A parsable reply opens the activity in intent mode (type 1) with the request and post data;
     * a null parse reports failure through the callback without opening it.
     */
    private void handleMakePaymentResponse(String payuResponse) {
        PaymentRequest paymentRequest = parsePaymentRequest(payuResponse);
        if (paymentRequest != null) {
            analytics.log(PhonePeUtils.createEventPayload(activityRef.get(), "phonepe_make_payment_response",
                    "success", merchantKey, transactionId));
            Intent intent = new Intent(activityRef.get(), PayUPhonePeActivity.class);
            intent.putExtra("paymentRequest", paymentRequest);
            intent.putExtra("postdata", postData);
            intent.putExtra("payment_type", 1);
            activityRef.get().startActivity(intent);

        } else {
            analytics.log(PhonePeUtils.createEventPayload(activityRef.get(), "phonepe_make_payment_response",
                    "failure", merchantKey, transactionId));
            PhonePeController.SINGLETON.getCallback().onPaymentOptionFailure(null, null);
        }
    }

    private void handleCheckPaymentOptionResponse(String response) {
        PhonePeLogger.log(" PPintent response check " + response);

        boolean hasIntent = hasPhonePeIntent(response);
        if (hasIntent) {
            PhonePeController.SINGLETON.getCallback().onPaymentOptionInitialisationSuccess(hasIntent);
        } else {
            PhonePeController.SINGLETON.getCallback().onPaymentOptionInitialisationFailure(1, "merchant_key_not_register_for_phonepe");
        }

    }

    /**
     * True only when the JSON holds ibiboCodes.cashcard.PPINTENT, e.g.
     * {"ibiboCodes":{"cashcard":{"PPINTENT":{}}}}; null, empty, malformed JSON or any missing
     * level gives false.
     */
    private boolean hasPhonePeIntent(String response) {
        if (null == response || response.length() <= 0) {
            return false;
        }

        try {
            JSONObject responseObject = new JSONObject(response);
            if (responseObject.has("ibiboCodes")) {
                JSONObject ibiboCodes = responseObject.getJSONObject("ibiboCodes");
                if (!ibiboCodes.has("cashcard")) {
                    return false;
                }
                JSONObject cashCard = ibiboCodes.getJSONObject("cashcard");
                if (cashCard.has("PPINTENT")) {
                    return true;
                }
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    /**
     * Needs activityRef, merchantKey, paymentOptionHash and userCredentials set by initialize; the
     * reply returns tagged "check_payment_option".
     */
    private void checkPaymentOptions() {

        analytics = (PayUAnalytics) new AnalyticsFactory(activityRef.get()).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
        PhonePeController.SINGLETON.setCallback(PhonePeController.SINGLETON.getCallback());
        PayUNetworkAsyncTaskData payuAsyncTaskData = new PayUNetworkAsyncTaskData();
        payuAsyncTaskData.setHttpMethod("POST");
        payuAsyncTaskData.setUrl(PhonePeController.SINGLETON.getWebServiceUrl());
        payuAsyncTaskData.setPostData(buildPaymentOptionsRequest(merchantKey, paymentOptionHash, userCredentials));
        PayUNetworkAsyncTask networkAsyncTask = new PayUNetworkAsyncTask(this, "check_payment_option");
        networkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payuAsyncTaskData);
    }

    /**
     * Values are inserted as given, e.g. key k, hash h and credentials u give
     * "command=payment_related_details_for_mobile_sdk&key=k&hash=h&var1=u".
     */
    private String buildPaymentOptionsRequest(String merchantKey, String paymentOptionHash, String userCredentials) {
        return "command" + "=" + "payment_related_details_for_mobile_sdk" + "&"
                + "key" + "=" + merchantKey + "&"
                + "hash" + "=" + paymentOptionHash + "&"
                + "var1" + "=" + userCredentials;
    }

    /**
     * Requires makePayment to have set the callback, activity and postData; the merchant key and
     * transaction id are read again from postData on each call.
     */
    private void startPayment(int paymentType) {
        if (callback != null) {
            merchantKey = PhonePeUtils.parseQuery(postData).get("key");
            transactionId = PhonePeUtils.parseQuery(postData).get("txnid");
            PhonePeUtils.logDeviceAnalytics(merchantKey, activityRef.get(), postData);
            analytics = (PayUAnalytics) new AnalyticsFactory(activityRef.get()).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
            PhonePeController.SINGLETON.setCallback(callback);
            PhonePeController.SINGLETON.setDialogView(customDialogView);
            if (paymentType == 2) {
                // The collect flow sends the PHONEPE option code in place of PPINTENT.
                postData = postData.replace("PPINTENT", "PHONEPE");
                Intent intent = new Intent(activityRef.get(), PayUPhonePeActivity.class);
                intent.putExtra("payment_type", 2);
                intent.putExtra("postdata", postData);
                activityRef.get().startActivity(intent);
            } else {
                PayUNetworkAsyncTaskData payuAsyncTaskData = new PayUNetworkAsyncTaskData();
                payuAsyncTaskData.setUrl(PhonePeController.SINGLETON.getPostUrl());
                payuAsyncTaskData.setHttpMethod("POST");
                postData = postData.concat("&txn_s2s_flow=2");// Adding s2s flag
                payuAsyncTaskData.setPostData(postData);
                // The dialog is dismissed when the "make_payment" reply arrives in
                // onPayuNetworkAsyncTaskResponse.
                PhonePeUtils.showProgressDialog(activityRef.get(), PhonePeController.SINGLETON.getDialogView());
                PayUNetworkAsyncTask networkAsyncTask = new PayUNetworkAsyncTask(this, "make_payment");
                networkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payuAsyncTaskData);

            }
        } else {
            throw new IllegalStateException("PayUPhonePeCallback must not be null");
        }
    }

    /**
     * Registers the callback and stores the check parameters, then runs PhonePeUtils.configureUrls
     * before checkPaymentOptions reads the web service URL.
     */
    void initialize(Activity activity, PayUPhonePeCallback callback, String paymentOptionHash, String merchantKey, String userCredentials) {
        if (callback != null) {
            PhonePeController.SINGLETON.setCallback(callback);
            this.merchantKey = merchantKey;
            this.paymentOptionHash = paymentOptionHash;
            this.userCredentials = userCredentials;
            activityRef = new WeakReference<>(activity);
            PhonePeUtils.configureUrls(activityRef.get());
            checkPaymentOptions();
        } else {
            PhonePeLogger.log("Callback " + callback);
            throw new IllegalStateException("PayUPhonePeCallback must not be null");
        }

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onPayuNetworkAsyncTaskResponse(String payUAsyncTaskResponse, String webServiceType) {
        // Dispatches on the tag each task was created with; unknown tags are ignored.
        switch (webServiceType) {
            case "make_payment":
                PhonePeUtils.dismissProgressDialog(activityRef.get());
                handleMakePaymentResponse(payUAsyncTaskResponse);
                break;
            case "check_payment_option":
                handleCheckPaymentOptionResponse(payUAsyncTaskResponse);
                break;
        }
    }

    @Override
    public void onResponse(boolean phonePeInstalledAndLoggedIn) {
        if (phonePeInstalledAndLoggedIn) {
            startPayment(1);
        } else
            startPayment(2);
    }


    /**
     * Starts a payment: stores the request, initialises the PhonePe SDK and checks PhonePe availability,
     * continuing in {@link #onResponse(boolean)}
     *
     * @param postParams       params to be passed to the PayU server
     * @param customDialogView a custom progress dialog
     */
    void makePayment(PayUPhonePeCallback callback, Activity activity, String postParams, boolean userCacheEnabled, View customDialogView) {
        this.analytics = (PayUAnalytics) new AnalyticsFactory(activity).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
        activityRef = new WeakReference<>(activity);
        this.userCacheEnabled = userCacheEnabled;
        // The SDK platform field is added to the post params before they are stored and later
        // parsed for key and txnid.
        postParams = new PhonePeUtils().addSdkPlatform(postParams);
        this.postData = postParams;
        this.customDialogView = customDialogView;
        this.callback = callback;
        // The SDK is initialised here, before the intent flow or a later logout in the activity
        // needs it.
        com.phonepe.intent.sdk.api.PhonePe.init(activityRef.get());
        PhonePeUtils.configureUrls(activityRef.get());
        PhonePeUtils.checkPhonePeAvailable(activityRef, this);
    }


    /**
     * Parse the make payment response received from the PayU server
     *
     * @param response response string containing the response
     * @return Parsed values of the make payment response
     */
    public PaymentRequest parsePaymentRequest(String response) {
        if (response == null || response.trim().length() <= 0) {
            return null;
        }

        JSONObject responseObject;
        try {
            responseObject = new JSONObject(response);

            // Without encodedData no new request is made, so the next setter throws
            // NullPointerException, which is caught and returns null.
            paymentRequest = null;
            if (responseObject.has("encodedData")) {
                paymentRequest = new PaymentRequest();
                paymentRequest.setEncodedData(responseObject.getString("encodedData"));
            }

            // Fields after encodedData are optional; a missing one stays null in the request.
            if (responseObject.has("checksum")) {
                paymentRequest.setChecksum(responseObject.getString("checksum"));
            }

            if (responseObject.has("callbackUrl")) {
                paymentRequest.setCallbackUrl(responseObject.getString("callbackUrl"));
            }

            if (responseObject.has("returnUrl")) {
                paymentRequest.setReturnUrl(responseObject.getString("returnUrl"));
            }
            // Every returned request carries the current userCacheEnabled setting.
            paymentRequest.setUserCacheEnabled(userCacheEnabled);
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }

        return paymentRequest;
    }
}
