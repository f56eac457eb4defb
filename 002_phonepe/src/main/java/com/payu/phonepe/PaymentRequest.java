/*
 * Serializable holder for values parsed from the make-payment reply, passed to PayUPhonePeActivity
 * as an intent extra: encoded data and checksum build the transaction request, the callback URL
 * fills its headers, the return URL receives the verification post, and the cache flag decides
 * logout on destroy.
 */
package com.payu.phonepe;

import java.io.Serializable;

/**
 * holds values parsed from the response of the MakePayment call to the PayU server
 *
 */
public class PaymentRequest implements Serializable {
    private String encodedData;
    private String callbackUrl;
    private String checksum;
    private String returnUrl;
    /**
     * Copied from the handler's setting rather than from the server reply; false makes the
     * activity log out of PhonePe when it is destroyed.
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

    /**
     * Name-value pairs are joined with no separator between them.
     */
    @Override
    public String toString() {
        return "encodedData" + "=" + encodedData +
                "checksum" + "=" + checksum +
                "callbackUrl" + "=" + callbackUrl +
                "returnUrl" + "=" + returnUrl +
                "isUserCacheEnabled" + "=" + userCacheEnabled;
    }
}
