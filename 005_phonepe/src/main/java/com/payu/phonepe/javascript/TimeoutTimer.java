/*
 * Runs out after the given time with one-second ticks that do nothing. If the bridge's activity is
 * still alive when it finishes, it posts a TimeoutTimerRunnable to that activity's UI thread.
 */
package com.payu.phonepe.javascript;

import android.os.CountDownTimer;

class TimeoutTimer extends CountDownTimer {
    final JavascriptBridge bridge;

    TimeoutTimer(final JavascriptBridge bridge, final long millisInFuture,
                 final long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.bridge = bridge;
    }

    @Override
    public void onTick(final long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if(bridge.activity != null && !bridge.activity.isFinishing() && !bridge.activity.isDestroyed())
        bridge.activity.runOnUiThread(new TimeoutTimerRunnable(this));
    }
}
