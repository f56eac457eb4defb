/*
 * Runs on the UI thread after the timeout and, if the bridge's activity is still alive, reports
 * the collected payment result.
 */
package com.payu.phonepe.javascript;

class TimeoutFinishRunnable implements Runnable {
    final TimeoutTimer timer;

    TimeoutFinishRunnable(TimeoutTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        if (timer.bridge.activity != null && !timer.bridge.activity.isFinishing() && !timer.bridge.activity.isDestroyed()) {
            timer.bridge.notifyPaymentResult();
        }
    }
}
