/*
 * Runs on the UI thread after a timeout and, if the bridge's activity is still alive, ends the
 * flow through JsBridge.finishWithCallback.
 */
package com.payu.phonepe.bridge;

class TimeoutFinishTask implements Runnable {

    final TimeoutTimer timer;

    TimeoutFinishTask(TimeoutTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        if (this.timer.bridge.activity != null && !(this.timer.bridge.activity.isFinishing()) && !(this.timer.bridge.activity.isDestroyed())) {
            this.timer.bridge.finishWithCallback();
        }
    }
}
