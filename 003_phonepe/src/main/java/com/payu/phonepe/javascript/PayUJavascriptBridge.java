/*
 * Receives payment results from JavaScript in a WebView page and turns them into the activity's
 * outcome. The onPayu* methods store the PayU response and the success flag, log an analytics
 * event and start a 100-second TimeoutTimer. onSuccess and onFailure store the merchant result and
 * call notifyResult, which cancels the timer, passes both strings to PhonePeController's callback
 * on the UI thread and finishes the activity. If no merchant result comes, the timer calls
 * notifyResult with result still null. onCancel finishes the activity with RESULT_CANCELED.
 */
package com.payu.phonepe.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.phonepe.PhonePeController;
import com.payu.phonepe.PhonePeLogger;
import com.payu.phonepe.PhonePeUtils;
import com.payu.phonepe.R;

public class PayUJavascriptBridge {

    /**
     * Package-private so TimeoutTimer and TimeoutFinishRunnable can check the activity's state.
     */
    Activity activity;
    private CountDownTimer timer;
    /**
     * PayU response from onPayuSuccess or onPayuFailure, passed as the first callback argument.
     */
    private String response;
    private PayUAnalytics analytics;
    /**
     * notifyResult uses this flag to choose between success and failure, so a merchant result that
     * arrives before any PayU result is reported as a failure.
     */
    Boolean success = false;
    /**
     * Merchant-side result from onSuccess or onFailure, passed as the second callback argument.
     */
    String result;

    public PayUJavascriptBridge(Activity activity, PayUAnalytics analytics){
        this.activity = activity;
        this.analytics = analytics;
    }

    @JavascriptInterface
    public void onFailure(String result){

        PhonePeLogger.log("Javascript onFailure Result "+result);

        this.result = result;
        notifyResult();
    }

    @JavascriptInterface
    public void onPayuFailure(String result){
        PhonePeLogger.log("Javascript onPayuFailure Result "+result);

        if(activity != null){
            logEvent("trxn_status_phonepe_sdk", "failure_transaction");
            success = false;
            response = result;
        }

        startTimeout();
    }

    @JavascriptInterface
    public void onSuccess(){
        PhonePeLogger.log("Javascript onSuccess ");
        // The no-argument form reports an empty merchant result.
        onSuccess("");
    }

    @JavascriptInterface
    public void onPayuSuccess(String result){
        PhonePeLogger.log("Javascript onPayuSuccess "+result);
        success = true;
        logEvent("trxn_status_phonepe_sdk", "success_transaction");
        response = result;
        PhonePeLogger.log("onPayUSucess "+result);
        startTimeout();
    }

    void logEvent(String eventKey, String eventValue){
        try {
            // Null or blank values are skipped. The value is lower-cased, and txnid and merchant
            // key are passed as null, so buildEventJson leaves them out.
            if (eventValue != null && !eventValue.trim().equalsIgnoreCase("")) {
                analytics.log(
                        PhonePeUtils.buildEventJson(
                                activity.getApplicationContext(),
                                eventKey, eventValue.toLowerCase(),
                                null, null));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onSuccess(String result){
        PhonePeLogger.log("Javascript onSuccess "+result);

        this.result = result;
        notifyResult();
    }

    @JavascriptInterface
    public void onCancel(){
        PhonePeLogger.log("Javascript onCancel ");
        onCancel("");
    }

    @JavascriptInterface
    public void onCancel(final String result){
        PhonePeLogger.log("Javascript onCancel "+result);
        // A timer that a PayU result started is not left running once the page cancels.
        if(timer != null)
            timer.cancel();

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity's state is checked again here because it may finish between
                    // posting the runnable and running it.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(activity.getString(R.string.payu_network_result), result);
                        // The cancel result reaches the caller through setResult; the payment
                        // callback is not invoked on this path.
                        activity.setResult(Activity.RESULT_CANCELED, resultIntent);
                        activity.finish();
                    }
                }
            });
        }
    }

    // Reports the stored PayU response once the timer runs out, unless a result arrives first
    void startTimeout(){
        // 100000 ms is 100 seconds; the 1000 ms interval only drives onTick, which does nothing.
        timer = new TimeoutTimer( this, 100000, 1000);
        timer.start();
    }

    void notifyResult(){
        if(timer != null)
            timer.cancel();
        // Both paths finish the activity; the callback must already be set in PhonePeController.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity's state is checked again because it may have finished after the
                    // runnable was posted.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        if (success) {
                            PhonePeController.SINGLETON.getCallback().onPaymentOptionSuccess(
                                    response, result);
                        } else {
                            PhonePeController.SINGLETON.getCallback().onPaymentOptionFailure(
                                    response, result);
                        }
                        activity.finish();
                    }
                }
            });
        }
    }
}
