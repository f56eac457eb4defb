package com.payu.phonepe.callbacks;

/**
 * Receives the PhonePe SDK's answer on whether PhonePe can be offered; false also when the SDK is
 * not initialised.
 */
public interface PaymentAvailabilityCallback {

    void onPaymentAvailabilityResult(boolean isPaymentAvailable);

}
