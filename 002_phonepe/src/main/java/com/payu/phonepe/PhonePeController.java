/*
 * A single enum instance holds process-wide state that the payment handler and the activity share:
 * the service URLs, the progress dialog view and the result callback. Each setter replaces the
 * value for every later reader, so the last caller to set the callback receives all events.
 */
package com.payu.phonepe;

import android.view.View;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;

/**
 * Controller that provides components required throughout the process of PhonePe payment via PayU SDK
 */
public enum PhonePeController {
    SINGLETON;
    /**
     * Starts as an empty string rather than null until a setter replaces it.
     */
    private String webServiceUrl = "";
    private PayUPhonePeCallback callback;
    private String postUrl;
    private View dialogView;

    public String getWebServiceUrl() {
        return webServiceUrl;
    }

    public void setWebServiceUrl(String webServiceUrl) {
        this.webServiceUrl = webServiceUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String url) {
        postUrl = url;
    }

    public View getDialogView() {
        return dialogView;
    }

    public void setDialogView(View payUCustomDialogView) {
        this.dialogView = payUCustomDialogView;
    }

    public PayUPhonePeCallback getCallback() {
        return callback;
    }

    public void setCallback(PayUPhonePeCallback callback) {
        this.callback = callback;
    }

}
