/*
 * Counts down a JsBridge result timeout and, when it expires, posts a TimeoutFinishTask to the UI
 * thread if the bridge's activity is still alive; the once-a-second ticks do nothing.
 */
package com.payu.phonepe.bridge;

import android.os.CountDownTimer;

class TimeoutTimer extends CountDownTimer {
    final JsBridge bridge;

    TimeoutTimer(JsBridge bridge, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.bridge = bridge;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (this.bridge.activity != null && !(this.bridge.activity.isFinishing()) && !(this.bridge.activity.isDestroyed())) {
            this.bridge.activity.runOnUiThread(new TimeoutFinishTask(this));
        }
    }

}
