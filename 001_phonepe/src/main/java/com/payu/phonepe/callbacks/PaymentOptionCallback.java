/*
 * Defines the notifications a payment option sends for payment results and for its initialisation
 * outcome.
 */
package com.payu.phonepe.callbacks;

public interface PaymentOptionCallback {

    void onPaymentOptionSuccess(String payuResponse);

    void onPaymentOptionFailure(String payuResponse);

    void onPaymentOptionInitialisationSuccess(boolean isPaymentOptionAvailable);

    /**
     * Initialisation failure reports a numeric code with a message.
     */
    void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage);

}
