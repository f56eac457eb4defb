/*
 * Lets a caller receive payment events through a java.lang.reflect InvocationHandler instead of
 * implementing PayUPhonePeCallback. The constructor builds a dynamic PaymentOptionCallback backed
 * by that handler. A fixed inner callback forwards each of its four events to the proxy, so every event
 * reaches the handler as a method call. Payment and availability requests go to the PhonePe
 * singleton along with that inner callback.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;
import com.payu.phonepe.callbacks.PaymentOptionCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class PhonePeWrapper {

    private PhonePe phonePe;
    private PaymentOptionCallback callbackProxy;

    /**
     * Each method passes its arguments unchanged to callbackProxy, which the constructor sets
     * before any request can be made.
     */
    private PayUPhonePeCallback callback = new PayUPhonePeCallback() {

        @Override
        public void onPaymentOptionSuccess(String payuResponse) {
            callbackProxy.onPaymentOptionSuccess(payuResponse);
        }

        @Override
        public void onPaymentOptionFailure(String payuResponse) {
            callbackProxy.onPaymentOptionFailure(payuResponse);
        }

        @Override
        public void onPaymentOptionInitialisationSuccess(boolean isPaymentOptionAvailable) {
            callbackProxy.onPaymentOptionInitialisationSuccess(isPaymentOptionAvailable);
        }

        @Override
        public void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage) {
            callbackProxy.onPaymentOptionInitialisationFailure(errorCode, errorMessage);
        }
    };


    public PhonePeWrapper(InvocationHandler invocationHandler) {
        ClassLoader classLoader = PaymentOptionCallback.class.getClassLoader();
        Class[] interfaces = new Class[]{PaymentOptionCallback.class};
        // The class loader and the interface list both come from PaymentOptionCallback, so the
        // handler receives calls on PaymentOptionCallback's methods.
        callbackProxy = (PaymentOptionCallback) Proxy.newProxyInstance(classLoader, interfaces, invocationHandler);
        phonePe = PhonePe.getInstance();
    }


    public void makePayment(Activity activity, String postData, Boolean isUserCacheEnabled, View customDialogView) {
        phonePe.makePayment(callback, activity, postData, isUserCacheEnabled, customDialogView);
    }

    /**
     * Passes no dialog view, so the default progress dialog is used.
     */
    public void makePayment(Activity activity, String postData, Boolean isUserCacheEnabled) {
        phonePe.makePayment(callback, activity, postData,isUserCacheEnabled,null);
    }

    public void checkForPaymentAvailability(Context context, String paymentOptionHash, String merchantKey, String user_credentials) {

        // The context is cast to Activity, so callers must pass an Activity; any other Context
        // throws ClassCastException.
        phonePe.checkForPaymentAvailability((Activity) context, callback, paymentOptionHash, merchantKey, user_credentials);

    }
}
