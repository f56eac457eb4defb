/*
 * Stand-in for the newer layout of PayU's analytics library: the device record log that
 * AnalyticsFactory hands out.
 */
package com.payu.payuanalytics.analytics.model;

import android.content.Context;

public class PayUDeviceAnalytics extends com.payu.payuanalytics.analytics.PayUDeviceAnalytics {

    public PayUDeviceAnalytics(Context context, String cacheName) {
        super(context, cacheName);
    }
}
