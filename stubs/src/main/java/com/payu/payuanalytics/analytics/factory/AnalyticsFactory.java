/*
 * Stand-in for PayU's analytics library: hands out the event log (cache local_cache_analytics) or
 * the device record log (cache cb_local_cache_device).
 */
package com.payu.payuanalytics.analytics.factory;

import android.content.Context;

import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics;

public class AnalyticsFactory {

    private final Context context;

    public AnalyticsFactory(Context context) {
        this.context = context;
    }

    public Object getAnalyticsClass(AnalyticsType type) {
        if (type == AnalyticsType.PAYU_DEVICE_ANALYTICS) {
            return new PayUDeviceAnalytics(context, "cb_local_cache_device");
        }
        return new PayUAnalytics(context, "local_cache_analytics");
    }
}
