/*
 * Stand-in for the newer layout of PayU's analytics library: the event log that AnalyticsFactory
 * hands out (see com.payu.payuanalytics.analytics.PayUAnalytics).
 */
package com.payu.payuanalytics.analytics.model;

import android.content.Context;

public class PayUAnalytics extends com.payu.payuanalytics.analytics.PayUAnalytics {

    public PayUAnalytics(Context context, String cacheName) {
        super(context, cacheName);
    }
}
