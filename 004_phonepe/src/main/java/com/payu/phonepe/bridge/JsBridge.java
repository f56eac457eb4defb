/*
 * Receives payment results from JavaScript in a WebView and closes the hosting activity with them.
 * The PayU result comes first through onPayuSuccess or onPayuFailure, which record the outcome and
 * start a 100-second TimeoutTimer. The PhonePe result then arrives through onSuccess or onFailure,
 * which call finishWithCallback to cancel the timer, pass both result strings to PhonePeController's
 * payment callback and finish the activity. If the PhonePe result never comes, the timer calls
 * finishWithCallback itself with phonePeResult still null. onCancel skips the callback and
 * finishes with RESULT_CANCELED.
 */
package com.payu.phonepe.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.phonepe.PhonePeLogger;
import com.payu.phonepe.PhonePeHelper;
import com.payu.phonepe.PhonePeController;
import com.payu.phonepe.R;

public class JsBridge {

    /**
     * Package-visible so that TimeoutTimer and TimeoutFinishTask can check the activity's state.
     */
    Activity activity;
    private PayUAnalytics analytics;

    private CountDownTimer timer;

    /**
     * Selects the success or failure callback in finishWithCallback; it stays false unless
     * onPayuSuccess ran.
     */
    Boolean paymentSuccess = false;
    String phonePeResult;
    private String payuResult;

    public JsBridge(Activity activity, PayUAnalytics analytics) {
        this.activity = activity;
        this.analytics = analytics;
    }

    /**
     * A PhonePe failure ends the flow, but the reported outcome still follows paymentSuccess from
     * the PayU result, not this call.
     */
    @JavascriptInterface
    public void onFailure(String result) {
        PhonePeLogger.log("Javascript onFailure Result " + result);
        phonePeResult = result;
        finishWithCallback();
    }

    @JavascriptInterface
    public void onPayuFailure(String result) {
        PhonePeLogger.log("Javascript onPayuFailure Result " + result);
        if (activity != null) {
            logTransactionEvent("trxn_status_phonepe_sdk", "failure_transaction");
            paymentSuccess = false;
            payuResult = result;
        }
        // Waits up to 100 seconds for PhonePe's result before finishing anyway.
        startTimeout();
    }

    @JavascriptInterface
    public void onSuccess() {
        PhonePeLogger.log("Javascript onSuccess ");
        onSuccess("");
    }

    @JavascriptInterface
    public void onPayuSuccess(String result) {
        PhonePeLogger.log("Javascript onPayuSuccess " + result);
        paymentSuccess = true;
        logTransactionEvent("trxn_status_phonepe_sdk", "success_transaction");
        payuResult = result;
        PhonePeLogger.log("onPayUSucess " + result);
        startTimeout();
    }

    /**
     * Null or blank values are not logged. Other values are lowercased, and because merchant key
     * and txnid are null, those keys are absent from the event.
     */
    void logTransactionEvent(String eventKey, String eventValue) {

        if ((eventValue != null) && (!eventValue.trim().equalsIgnoreCase(""))) {

            try {
                analytics.log(PhonePeHelper.buildEventJson(activity.getApplicationContext(), eventKey, eventValue.toLowerCase(), null, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @JavascriptInterface
    public void onSuccess(String result) {
        PhonePeLogger.log("Javascript onSuccess " + result);
        phonePeResult = result;
        finishWithCallback();
    }

    @JavascriptInterface
    public void onCancel() {
        PhonePeLogger.log("Javascript onCancel ");
        onCancel("");
    }

    @JavascriptInterface
    public void onCancel(final String msg) {
        PhonePeLogger.log("Javascript onCancel " + msg);
        // A timer that a PayU result started is not left running once the page cancels.
        if (this.timer != null) {
            this.timer.cancel();
        }
        // JavaScript interface methods are not called on the main thread, so the activity is
        // closed via runOnUiThread. The state check is repeated there because the activity may
        // have finished in between.
        if (this.activity != null && !(this.activity.isFinishing()) && !(this.activity.isDestroyed())) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !(activity.isFinishing()) && !(activity.isDestroyed())) {
                        Intent intent = new Intent();
                        intent.putExtra(activity.getString(R.string.payu_network_result), msg);
                        activity.setResult(Activity.RESULT_CANCELED, intent);
                        activity.finish();
                    }
                }
            });
        }
    }

    void startTimeout() {
        // 1000 * 100 ms gives a 100-second timeout that ticks once a second.
        this.timer = new TimeoutTimer(this, 1000 * 100, 1000).start();
    }

    void finishWithCallback() {
        // Cancelling first stops a pending timer from calling this method again once a result has
        // arrived.
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.activity != null && !(this.activity.isFinishing()) && !(this.activity.isDestroyed())) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !(activity.isFinishing()) && !(activity.isDestroyed())) {
                        if (paymentSuccess) {
                            PhonePeController.SINGLETON.getCallback().onPaymentOptionSuccess(payuResult, phonePeResult);
                        } else {
                            PhonePeController.SINGLETON.getCallback().onPaymentOptionFailure(payuResult, phonePeResult);
                        }
                        activity.finish();
                    }
                }
            });
        }
    }

}
