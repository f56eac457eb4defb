/*
 * Count-down that reports a bridge's stored result when it expires: ticks do nothing, and onFinish
 * posts a TimeoutFinishRunnable to the UI thread only while the activity is neither finishing nor
 * destroyed.
 */
package com.payu.phonepe.javascript;

import android.os.CountDownTimer;

class TimeoutTimer extends CountDownTimer {
    final PayUJavascriptBridge bridge;

    TimeoutTimer(PayUJavascriptBridge javascriptBridge, long millisInFuture, long countDownInterval){
        super( millisInFuture, countDownInterval);
        this.bridge = javascriptBridge;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        if (bridge.activity != null && !bridge.activity.isFinishing() && !bridge.activity.isDestroyed()) {
            bridge.activity.runOnUiThread(new TimeoutFinishRunnable(this));
        }
    }
}
