/*
 * Counts down the bridge's payment timeout. Ticks do nothing; on finish it posts a
 * TimeoutFinishRunnable to the UI thread when the activity is neither finishing nor destroyed.
 */
package com.payu.phonepe.javascript;

import android.os.CountDownTimer;

class TimeoutTimer extends CountDownTimer {
    final PhonePeJsBridge bridge;

    TimeoutTimer(PhonePeJsBridge bridge, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.bridge = bridge;
    }

    public void onTick(long millisUntilFinished) {
    }

    public void onFinish() {
        if (bridge.activity != null && !bridge.activity.isFinishing() && !bridge.activity.isDestroyed()) {
            bridge.activity.runOnUiThread(new TimeoutFinishRunnable(this));
        }
    }
}
