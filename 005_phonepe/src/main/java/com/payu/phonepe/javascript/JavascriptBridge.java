/*
 * Receives payment callbacks from the page's JavaScript and turns them into a result for the
 * hosting activity. A PayU result (onPayuSuccess or onPayuFailure) records the success flag and
 * payuResult, then starts a 100-second timer. An SDK result (onSuccess or onFailure) cancels that
 * timer and passes both results to the controller's callback on the UI thread before finishing the
 * activity. onCancel instead finishes the activity with RESULT_CANCELED.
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

public class JavascriptBridge {
    Activity activity;

    private PayUAnalytics analytics;
    public JavascriptBridge(Activity activity,PayUAnalytics analytics) {
        this.activity=activity;
        this.analytics = analytics;
    }
    String sdkResult;
    String payuResult;
    /**
     * Stays false until onPayuSuccess runs, so an SDK result with no earlier PayU result is
     * reported as a failure with a null payuResult.
     */
    Boolean success=false;
    private CountDownTimer timer;
    @JavascriptInterface
    public void onFailure(String result){
        PhonePeLogger.log("Javascript onFailure Result "+result);
        sdkResult =result;
        notifyPaymentResult();
    }

    @JavascriptInterface
    public void onPayuFailure(String result){
        PhonePeLogger.log("Javascript onPayuFailure Result "+result);
        if(activity != null){
            logEvent("trxn_status_phonepe_sdk", "failure_transaction");
            success = false;
            payuResult = result;
        }
        // Each PayU result replaces the timer field with a new one.
        startTimeout();
    }

    @JavascriptInterface
    public void onSuccess(){
        PhonePeLogger.log("Javascript onSuccess ");
        onSuccess("");
    }

    @JavascriptInterface
    public void onPayuSuccess(String result){
        PhonePeLogger.log("Javascript onPayuSuccess "+result);
        success = true;
        logEvent("trxn_status_phonepe_sdk", "success_transaction");
        payuResult = result;
        PhonePeLogger.log("onPayUSucess " + result);
        startTimeout();
    }

    void logEvent(String key, String value) {
        try {
            // Blank or null values are not logged. Null merchant key and txnid make the payload
            // leave those keys out.
            if (value != null && !(value.trim().equalsIgnoreCase("")))
                analytics.log(PhonePeUtils.buildAnalyticsPayload(activity.getApplicationContext(), key, value.toLowerCase(), null, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void onSuccess(String result){
        PhonePeLogger.log("Javascript onSuccess "+result);
        sdkResult =result;
        notifyPaymentResult();
    }
    @JavascriptInterface
    public void onCancel(){
        PhonePeLogger.log("Javascript onCancel ");
        onCancel("");
    }
    @JavascriptInterface
    public void onCancel(String result){
        PhonePeLogger.log("Javascript onCancel "+result);
        // A timer that a PayU result started is not left running once the page cancels.
        if (timer != null) {
            timer.cancel();
        }


        // JavaScript interface methods run off the main thread, so the result is posted to the UI
        // thread. The activity is checked again inside run because it may finish before the
        // runnable executes.
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed())
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity != null && !activity.isFinishing() && !activity.isDestroyed()){
                    Intent intent=new Intent();
                    intent.putExtra(activity.getString(R.string.payu_network_result),result);
                    activity.setResult(Activity.RESULT_CANCELED,intent);
                    activity.finish();
                }
            }
        });
    }


    // Waits up to 100 seconds for the page to report the final result
    void startTimeout(){
        timer = new TimeoutTimer(this,100000, 1000).start();
    }
    void notifyPaymentResult(){
        if (timer != null) {
            timer.cancel();
        }
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed())
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity != null && !activity.isFinishing() && !activity.isDestroyed()){
                    if(success){
                        // Both results are handed over together: payuResult from the earlier PayU
                        // callback and sdkResult from the SDK callback that triggered this call.
                        PhonePeController.SINGLETON.getCallback().onPaymentOptionSuccess(payuResult,sdkResult);
                    }else {
                        PhonePeController.SINGLETON.getCallback().onPaymentOptionFailure(payuResult,sdkResult);
                    }

                    activity.finish();
                }
            }
        });
    }
}
