/*
 * Implements PaymentOptionCallback with all four methods empty, so every payment and
 * initialisation result it receives is ignored.
 */
package com.payu.phonepe.callbacks;

public class PayUPhonePeCallback implements PaymentOptionCallback {
    @Override
    public void onPaymentOptionSuccess(String payuResponse) {

    }

    @Override
    public void onPaymentOptionFailure(String payuResponse) {

    }

    @Override
    public void onPaymentOptionInitialisationSuccess(boolean isPaymentOptionAvailable) {

    }

    @Override
    public void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage) {

    }
}
