/*
 * Callbacks through which the PhonePe flow reports payment success or failure, with PayU and
 * merchant responses, initialisation outcome, back-press approval or dismissal, and termination.
 */
package com.payu.phonepe.callbacks;

public interface PaymentOptionListener {
    void onPaymentOptionSuccess(String payuResponse);
    void onPaymentOptionSuccess(String payuResponse, String merchantResponse);
    void onPaymentOptionFailure(String payuResponse);
    void onPaymentOptionFailure(String payuResponse, String merchantResponse);
    void onPaymentOptionInitialisationSuccess(boolean isSuccess);
    void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage);
    void onBackApprove();
    void onPaymentTerminate();
    void onBackDismiss();
}
