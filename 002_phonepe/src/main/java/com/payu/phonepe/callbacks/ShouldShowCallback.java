/*
 * Receives the boolean answer forwarded by PhonePeUtils.shouldShowPhonePe, which is false when the
 * SDK call throws.
 */
package com.payu.phonepe.callbacks;

public interface ShouldShowCallback {
   void onResponse(boolean shouldShow);
}
