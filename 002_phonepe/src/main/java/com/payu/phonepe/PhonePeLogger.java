/*
 * Writes verbose messages under the "PAYU" tag, only when that tag is loggable at VERBOSE.
 */
package com.payu.phonepe;

import android.util.Log;

/**
 * Logger class for PayU
 */
public abstract class PhonePeLogger {
    public static synchronized void log(String message) {
        if (PhonePeLogger.isLoggable(Log.VERBOSE)) {
            Log.v("PAYU", message);
        }
    }

    private static boolean isLoggable(int level) {
        return Log.isLoggable("PAYU", level);
    }

}
