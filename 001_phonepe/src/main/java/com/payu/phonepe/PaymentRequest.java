/*
 * Serializable holder for the debit parameters parsed from the server's payment reply. Being
 * serializable lets it travel as an intent extra from PhonePeTransactionManager to
 * PayUPhonePeActivity.
 */
package com.payu.phonepe;

import java.io.Serializable;

public class PaymentRequest implements Serializable {

    /**
     * Passed to the SDK as the data of the debit call, alongside the checksum.
     */
    private String encodedData;
    /**
     * When set, this is sent to the SDK as a callback header; returnUrl is where the activity
     * posts the final status.
     */
    private String callbackUrl;
    private String checksum;
    private String returnUrl;
    /**
     * When false, the activity logs the SDK user out in onDestroy.
     */
    private boolean userCacheEnabled;

    public String getEncodedData() {
        return encodedData;
    }

    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public boolean isUserCacheEnabled() {
        return userCacheEnabled;
    }

    public void setUserCacheEnabled(boolean userCacheEnabled) {
        this.userCacheEnabled = userCacheEnabled;
    }

    @Override
    public String toString() {
        return "encodedData=" + encodedData + "checksum=" + checksum + "callbackUrl=" + callbackUrl + "returnUrl=" + returnUrl + "isUserCacheEnabled=" +userCacheEnabled;
    }
}
