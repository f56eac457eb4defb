/*
 * Runs on the UI thread when the timeout expires; it rechecks the bridge's activity, which may
 * have finished meanwhile, before calling notifyResult.
 */
package com.payu.phonepe.javascript;

class TimeoutFinishRunnable implements Runnable{
    final TimeoutTimer timer;

    TimeoutFinishRunnable(TimeoutTimer timeoutTimer){
        this.timer = timeoutTimer;
    }

    @Override
    public void run() {
        if (timer.bridge.activity != null && !timer.bridge.activity.isFinishing() && !timer.bridge.activity.isDestroyed()) {
            timer.bridge.notifyResult();
        }
    }
}
