/*
 * Stand-in for PayU's network task library (not served by any registry here): what one request
 * sends, and where.
 */
package com.payu.socketverification.bean;

public class PayUNetworkAsyncTaskData {

    private String url;
    private String httpMethod;
    private String postData;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }
}
