package com.payu.phonepe.callbacks;

/**
 * Receives payment outcomes and initialisation results as raw response strings or codes.
 */
public interface PaymentOptionCallback {

    void onPaymentOptionSuccess(String payuResponse);

    void onPaymentOptionFailure(String payuResponse);

    /**
     * Parameter name differs from the implementing class's responseFlag.
     */
    void onPaymentOptionInitialisationSuccess(boolean payuResponse);

    void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage);

}
