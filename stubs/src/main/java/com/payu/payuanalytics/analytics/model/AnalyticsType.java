/*
 * Stand-in for PayU's analytics library: the kinds of log AnalyticsFactory hands out.
 */
package com.payu.payuanalytics.analytics.model;

public enum AnalyticsType {
    PAYU_ANALYTICS,
    PAYU_DEVICE_ANALYTICS
}
