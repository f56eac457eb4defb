/*
 * Enum singleton that holds the state shared across one payment flow: the merchant callback, the
 * optional custom progress view and the two endpoint URLs that configureUrls fills in. Each new
 * flow overwrites these values, so overlapping flows share one callback.
 */
package com.payu.phonepe;

import android.view.View;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;

public enum PhonePeSession {

    SINGLETON;

    private PayUPhonePeCallback callback;
    private View view;
    /**
     * Starts empty, so it holds a usable URL only after configureUrls has run.
     */
    private String serviceUrl="";
    private String postUrl;

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public PayUPhonePeCallback getCallback() {
        return callback;
    }

    public void setCallback(PayUPhonePeCallback callback) {
        this.callback = callback;
    }
}
