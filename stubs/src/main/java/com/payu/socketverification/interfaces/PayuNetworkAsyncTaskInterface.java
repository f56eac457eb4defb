/*
 * Stand-in for PayU's network task library: receives a reply's body with the identifier its task
 * was given.
 */
package com.payu.socketverification.interfaces;

public interface PayuNetworkAsyncTaskInterface {

    void onPayuNetworkAsyncTaskResponse(String response, String identifier);
}
