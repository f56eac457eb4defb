/*
 * Stand-in for the PhonePe intent SDK: thrown by a call made before PhonePe.init.
 */
package com.phonepe.intent.sdk.api;

public class PhonePeInitException extends Exception {

    public PhonePeInitException(String message) {
        super(message);
    }
}
