/*
 * Receives payment results from a WebView page through @JavascriptInterface methods and turns them
 * into a controller callback and the activity's finish. onPayuSuccess and onPayuFailure record the
 * success flag and the PayU response, log analytics, and start a 100-second timeout. onSuccess and
 * onFailure record the PhonePe response and call notifyPaymentResult, which cancels the timer and
 * reports to PhonePeController.SINGLETON's callback on the UI thread. If no page result arrives in
 * time, TimeoutTimer reports with whatever has been collected. onCancel instead finishes the
 * activity with RESULT_CANCELED.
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

public class PhonePeJsBridge {

    Activity activity;
    /**
     * Only the PayU callbacks set this. It stays false when no PayU result arrives, so a page
     * result on its own is reported as a failure.
     */
    Boolean success = false;
    /**
     * Passed as the second, merchant, response to the controller callback.
     */
    String phonePeResponse;
    private String payuResponse;
    private PayUAnalytics analytics;
    private CountDownTimer timer;

    public PhonePeJsBridge(final Activity activity, PayUAnalytics analytics) {
        this.activity = activity;
        this.analytics = analytics;
    }

    /**
     * Reports at once. Whether success or failure is reported depends on the earlier PayU flag,
     * not on this call.
     */
    @JavascriptInterface
    public void onFailure(String result) {
        PhonePeLogger.log("Javascript onFailure Result " + result);
        phonePeResponse = result;
        notifyPaymentResult();
    }

    /**
     * Records the failure, then waits up to the timeout for the page's result. The timer starts
     * even when activity is null.
     */
    @JavascriptInterface
    public void onPayuFailure(String result) {
        PhonePeLogger.log("Javascript onPayuFailure Result " + result);
        if (activity != null) {
            logEvent("trxn_status_phonepe_sdk", "failure_transaction");
            success = false;
            payuResponse = result;
        }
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
        success = true;
        logEvent("trxn_status_phonepe_sdk", "success_transaction");
        payuResponse = result;
        PhonePeLogger.log("onPayUSucess " + result);
        startTimeout();

    }

    /**
     * Null or blank values are skipped and the value is lowercased. txnid and merchant key are
     * passed as null, so the payload leaves them out. Exceptions are printed and swallowed.
     */
    void logEvent(String eventKey, String eventValue) {
        if (eventValue != null && !eventValue.trim().equalsIgnoreCase("")) {
            try {
                String payload = PhonePeUtils.createEventPayload(activity.getApplicationContext(), eventKey, eventValue.toLowerCase(), null, null);
                analytics.log(payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void onSuccess(String result) {
        PhonePeLogger.log("Javascript onSuccess " + result);
        phonePeResponse = result;
        notifyPaymentResult();
    }

    @JavascriptInterface
    public void onCancel() {
        PhonePeLogger.log("Javascript onCancel ");
        onCancel("");
    }

    /**
     * Finishes with RESULT_CANCELED, putting result under the payu_network_result string as the
     * extra key. No controller callback is made.
     */
    @JavascriptInterface
    public void onCancel(final String result) {
        PhonePeLogger.log("Javascript onCancel " + result);
        // A timer that a PayU result started is not left running once the page cancels.
        if (timer != null) {
            timer.cancel();
        }
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // WebView calls JavaScript interface methods on a background thread, so activity work
            // is posted to the UI thread. The liveness check is repeated because the activity may
            // finish before the runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        Intent intent = new Intent();
                        intent.putExtra(activity.getString(R.string.payu_network_result), result);
                        activity.setResult(Activity.RESULT_CANCELED, intent);
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Runs for 100000 ms, i.e. 100 s. The 1000 ms ticks do nothing; on expiry TimeoutTimer leads
     * back to notifyPaymentResult.
     */
    void startTimeout() {
        timer = new TimeoutTimer(this, 100000, 1000).start();
    }


    /**
     * Cancelling the pending timeout stops the timer from reporting again. Example:
     * onPayuSuccess(p) followed by onSuccess("x") calls onPaymentOptionSuccess(p, "x") once.
     */
    void notifyPaymentResult() {
        if (timer != null) {
            timer.cancel();
        }
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        if (success) {
                            PhonePeController.SINGLETON.getCallback().onPaymentOptionSuccess(payuResponse, phonePeResponse);
                        } else {
                            PhonePeController.SINGLETON.getCallback().onPaymentOptionFailure(payuResponse, phonePeResponse);
                        }
                        activity.finish();
                    }
                }
            });
        }
    }
}
