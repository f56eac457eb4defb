/*
 * On creation the activity asks the library whether PhonePe can be offered for its key. Payment
 * starts only from the initialisation-success callback, so it always follows that answer. Every
 * callback, from initialisation or payment, prints one line.
 */
package com.payu.phonepe.example;

import android.app.Activity;
import android.os.Bundle;

import com.payu.phonepe.PhonePe;
import com.payu.phonepe.callbacks.PayUPhonePeCallback;

/**
 * A merchant's checkout: checks that PhonePe is offered for its key, then pays, and prints every
 * callback it receives.
 */
public class MerchantActivity extends Activity {

    /**
     * The same key goes into the availability check, the user credential and the post data;
     * ExampleRun registers it with the local gateway so PhonePe is listed for it.
     */
    static final String MERCHANT_KEY = "exampleKey";

    /**
     * One callback object serves both the availability check and the payment, so all their results
     * arrive here.
     */
    private final PayUPhonePeCallback callback = new PayUPhonePeCallback() {
        @Override
        public void onPaymentOptionInitialisationSuccess(boolean isSuccess) {
            print("onPaymentOptionInitialisationSuccess(" + isSuccess + ")");
            // The txnid carries the current time in milliseconds, so each run posts a different
            // transaction id.
            PhonePe.getInstance().makePayment(callback, MerchantActivity.this,
                    "key=" + MERCHANT_KEY + "&txnid=txn" + System.currentTimeMillis()
                            + "&amount=10.00&productinfo=book&firstname=Asha&email=asha@example.com", false);
        }

        @Override
        public void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage) {
            print("onPaymentOptionInitialisationFailure(" + errorCode + ", " + errorMessage + ")");
        }

        @Override
        public void onPaymentOptionSuccess(String payUResponse, String merchantResponse) {
            print("onPaymentOptionSuccess(" + payUResponse + ", " + merchantResponse + ")");
        }

        @Override
        public void onPaymentOptionFailure(String payUResponse, String merchantResponse) {
            print("onPaymentOptionFailure(" + payUResponse + ", " + merchantResponse + ")");
        }

        @Override
        public void onBackApprove() {
            print("onBackApprove()");
        }

        @Override
        public void onBackDismiss() {
            print("onBackDismiss()");
        }

        @Override
        public void onPaymentTerminate() {
            print("onPaymentTerminate()");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hash and user credential are fixed literals here.
        PhonePe.getInstance().checkForPaymentAvailability(this, callback, "example-hash", MERCHANT_KEY, MERCHANT_KEY + ":asha");
    }

    private static void print(String event) {
        // Printing to standard output makes the callback sequence visible in the test run's
        // output.
        System.out.println("merchant received " + event);
    }
}
