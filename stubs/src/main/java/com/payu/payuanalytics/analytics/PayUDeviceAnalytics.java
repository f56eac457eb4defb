/*
 * Stand-in for PayU's device analytics (see PayUAnalytics): the device records go to their own
 * local cache.
 */
package com.payu.payuanalytics.analytics;

import android.content.Context;

public class PayUDeviceAnalytics extends PayUAnalytics {

    public PayUDeviceAnalytics(Context context, String cacheName) {
        super(context, cacheName);
    }
}
