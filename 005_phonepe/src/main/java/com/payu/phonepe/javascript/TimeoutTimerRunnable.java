package com.payu.phonepe.javascript;

/**
 * Runs the payment-result notification on the UI thread once the timeout expires, if the activity
 * is still alive by then.
 */
class TimeoutTimerRunnable implements Runnable {
    final TimeoutTimer timer;

    TimeoutTimerRunnable(TimeoutTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        if (timer.bridge.activity != null && !timer.bridge.activity.isFinishing() && !timer.bridge.activity.isDestroyed()) {
            timer.bridge.notifyPaymentResult();
        }
    }
}
