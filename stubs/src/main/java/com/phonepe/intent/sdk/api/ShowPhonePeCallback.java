/*
 * Stand-in for the PhonePe intent SDK: receives whether PhonePe can be offered.
 */
package com.phonepe.intent.sdk.api;

public interface ShowPhonePeCallback {

    void onResponse(boolean show);
}
