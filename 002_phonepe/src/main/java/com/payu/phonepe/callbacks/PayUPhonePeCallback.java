/*
 * Implements every PaymentOptionCallback method with an empty body, so any event, including the
 * deprecated single-string results, is ignored; a subclass overrides only the callbacks it needs.
 */
package com.payu.phonepe.callbacks;

public class PayUPhonePeCallback implements PaymentOptionCallback {

    @Override
    @Deprecated
    public void onPaymentOptionSuccess(String result) {

    }

    @Override
    @Deprecated
    public void onPaymentOptionFailure(String result) {

    }

    /**
     * The two-string forms receive the PayU response first and the merchant page's result second,
     * the order in which the JavaScript bridge passes them.
     */
    @Override
    public void onPaymentOptionSuccess(String payUResponse, String merchantResponse) {

    }

    @Override
    public void onPaymentOptionFailure(String payUResponse, String merchantResponse) {

    }

    @Override
    public void onPaymentOptionInitialisationSuccess(boolean isSuccess){

    }

    @Override
    public void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage){

    }

    @Override
    public void onBackApprove() {

    }

    @Override
    public void onPaymentTerminate() {

    }

    @Override
    public void onBackDismiss() {

    }


}
