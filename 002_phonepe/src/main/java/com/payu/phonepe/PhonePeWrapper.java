/*
 * Adapts PhonePe's callback interface to a caller-supplied InvocationHandler: each
 * PayUPhonePeCallback method is forwarded with the same arguments to a dynamic
 * PaymentOptionListener proxy, so the handler receives every event as a reflective call with its
 * method and arguments. The makePayment and checkForPaymentAvailability methods pass this
 * forwarding callback to the PhonePe singleton, so callers never write a callback class
 * themselves.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;
import com.payu.phonepe.callbacks.PaymentOptionListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Wraps PhonePe and forwards its callbacks to a PaymentOptionListener proxy built from the given handler
 */
public class PhonePeWrapper {
    private PhonePe phonePe;
    private PaymentOptionListener callbackProxy;
    /**
     * Each override forwards to the proxy method with the same signature, so the handler can tell
     * the one- and two-string overloads of success and failure apart.
     */
    private PayUPhonePeCallback payuCallback = new PayUPhonePeCallback() {
        @Override
        public void onPaymentOptionSuccess(String payuResponse) {
            callbackProxy.onPaymentOptionSuccess(payuResponse);
        }

        @Override
        public void onPaymentOptionSuccess(String payuResponse, String merchantResponse) {
            callbackProxy.onPaymentOptionSuccess(payuResponse, merchantResponse);
        }

        @Override
        public void onPaymentOptionFailure(String payuResponse, String merchantResponse) {
            callbackProxy.onPaymentOptionFailure(payuResponse, merchantResponse);
        }

        @Override
        public void onBackApprove() {
            callbackProxy.onBackApprove();
        }

        @Override
        public void onPaymentTerminate() {
            callbackProxy.onPaymentTerminate();
        }

        @Override
        public void onBackDismiss() {
            callbackProxy.onBackDismiss();
        }

        @Override
        public void onPaymentOptionFailure(String payuResponse) {
            callbackProxy.onPaymentOptionFailure(payuResponse);
        }

        @Override
        public void onPaymentOptionInitialisationSuccess(boolean result) {
            callbackProxy.onPaymentOptionInitialisationSuccess(result);
        }

        @Override
        public void onPaymentOptionInitialisationFailure(int errorCode, String description) {
            callbackProxy.onPaymentOptionInitialisationFailure(errorCode, description);
        }
    };

    /**
     * The proxy implements only PaymentOptionListener; every call on it, including equals,
     * hashCode and toString, reaches the handler.
     */
    public PhonePeWrapper(InvocationHandler handler) {
        this.callbackProxy = (PaymentOptionListener) Proxy.newProxyInstance(
                PaymentOptionListener.class.getClassLoader(),
                new Class[]{PaymentOptionListener.class},
                handler);
        phonePe = PhonePe.getInstance();
    }

    public void makePayment(Activity activity, String postData, Boolean isUserCacheEnabled, View customDialogView) {
        phonePe.makePayment(payuCallback, activity, postData, isUserCacheEnabled.booleanValue(), customDialogView);
    }

    /**
     * Same as the method above but without a custom progress dialog view; a null
     * isUserCacheEnabled throws NullPointerException on unboxing.
     */
    public void makePayment(Activity activity, String postData, Boolean isUserCacheEnabled) {
        phonePe.makePayment(payuCallback, activity, postData, isUserCacheEnabled.booleanValue(), null);
    }


    /**
     * The context must be an Activity; any other Context fails the cast with ClassCastException.
     */
    public void checkForPaymentAvailability(Context context, String paymentOptionHash, String merchantKey, String user_credentials) {
        phonePe.checkForPaymentAvailability((Activity) context, payuCallback, paymentOptionHash, merchantKey, user_credentials);
    }


}
