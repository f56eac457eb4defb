/*
 * Process-wide entry point, plus two version strings that analytics events include when they are
 * set. Each call creates a new PhonePeTransactionManager and forwards its arguments to it, so
 * nothing is kept between calls apart from what the manager writes into PhonePeSession.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.view.View;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;

public class PhonePe {

    /**
     * Created lazily under the class lock in getInstance, so every caller shares one instance.
     */
    private static PhonePe instance;

    /**
     * Public and static so host code can set them; buildEventJson and sendDeviceAnalytics add
     * these values only when they are non-empty.
     */
    public static String upi_sdk_version;
    public static String cb_version_name;

    private PhonePe() {

    }

    public static PhonePe getInstance() {
        synchronized (PhonePe.class) {
            if (instance == null) {
                instance = new PhonePe();
            }
            return instance;

        }
    }


    public void checkForPaymentAvailability(final Activity activity, final PayUPhonePeCallback callback, final String paymentOptionHash, final String merchantKey, final String user_credentials) {


        PhonePeTransactionManager transactionManager = new PhonePeTransactionManager();
        transactionManager.checkForPaymentAvailability(activity,callback,paymentOptionHash,merchantKey,user_credentials);


    }


    public void makePayment(final PayUPhonePeCallback callback, final Activity activity, final String postData, boolean isUserCacheEnabled, View customDialogView) {

        PhonePeTransactionManager transactionManager = new PhonePeTransactionManager();
        transactionManager.makePayment(callback,activity,postData,isUserCacheEnabled,customDialogView);

    }

    /**
     * Same as the overload above but with no custom dialog view, so the progress dialog uses its
     * default settings.
     */
    public void makePayment(final PayUPhonePeCallback callback, final Activity activity, final String postData, boolean isUserCacheEnabled) {

        PhonePeTransactionManager transactionManager = new PhonePeTransactionManager();
        transactionManager.makePayment(callback,activity,postData,isUserCacheEnabled,null);
        
    }


}
