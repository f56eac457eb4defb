package com.payu.phonepe;

import android.app.Activity;
import android.view.View;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;

/**
 * Entry point of the library. Each call goes to a new PhonePePaymentHandler; the state shared
 * between calls lives in PhonePeController.
 */
public class PhonePe {

    private static PhonePe instance;

    /**
     * Set by the host app; analytics events and the device record carry them when non-empty.
     */
    public static String upi_sdk_version;
    public static String cb_version_name;

    private PhonePe() {
    }

    public static synchronized PhonePe getInstance() {
        if (instance == null) {
            instance = new PhonePe();
        }
        return instance;
    }

    /**
     * Reports through the callback whether the merchant key offers the PhonePe intent.
     */
    public void checkForPaymentAvailability(Activity activity, PayUPhonePeCallback callback, String paymentOptionHash, String merchantKey, String user_credentials) {
        new PhonePePaymentHandler().initialize(activity, callback, paymentOptionHash, merchantKey, user_credentials);
    }

    public void makePayment(PayUPhonePeCallback callback, Activity activity, String postData, boolean isUserCacheEnabled, View customDialogView) {
        new PhonePePaymentHandler().makePayment(callback, activity, postData, isUserCacheEnabled, customDialogView);
    }

    public void makePayment(PayUPhonePeCallback callback, Activity activity, String postData, boolean isUserCacheEnabled) {
        makePayment(callback, activity, postData, isUserCacheEnabled, null);
    }
}
