package com.payu.phonepe.callbacks;

public interface PaymentOptionCallback {

    /**
     * Single-response form, kept for older implementations.
     */
    @Deprecated
    void onPaymentOptionSuccess(String result);

    /**
     * This method is invoked as a callback on receiving successful response from PayU.
     *
     * @param payUResponse      String - PayUResp: PayU Payment Response
     * @param merchantResponse  String - Response from merchant
     */
    void onPaymentOptionSuccess(String payUResponse, String merchantResponse);

    /**
     * Single-response form, kept for older implementations.
     */
    @Deprecated
    void onPaymentOptionFailure(String result);

    /**
     * This method is invoked as a callback on receiving failure response.
     *
     * @param payUResponse      PayuResp: PayU's Payment Transaction Failure Responses
     * @param merchantResponse  String - Response from merchant
     */
    void onPaymentOptionFailure(String payUResponse, String merchantResponse);

    /**
     * Reports the outcome of initialising the payment option.
     */
    void onPaymentOptionInitialisationSuccess(boolean isSuccess);

    /**
     * Gives a code and reason when initialisation fails.
     */
    void onPaymentOptionInitialisationFailure(int responseCode, String failureReason);


    void onBackApprove();

    void onPaymentTerminate();

    void onBackDismiss();

}
