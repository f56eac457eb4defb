/*
 * Stand-in for the PhonePe intent SDK (not served by any registry here), which hands payments to
 * the PhonePe app on the device. shouldShow answers whether that app's package is installed,
 * getTransactionIntent gives an intent for that app carrying the request, and logout ends the
 * session that init started. All three throw PhonePeInitException until init is called.
 */
package com.phonepe.intent.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PhonePe {

    public static final String PHONEPE_APP_PACKAGE = "com.phonepe.app";

    private static Context context;

    public static void init(Context context) {
        PhonePe.context = context.getApplicationContext();
    }

    public static void shouldShow(ShowPhonePeCallback callback) throws PhonePeInitException {
        boolean installed;
        try {
            initialisedContext().getPackageManager().getPackageInfo(PHONEPE_APP_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        callback.onResponse(installed);
    }

    public static Intent getTransactionIntent(TransactionRequest request) throws PhonePeInitException {
        initialisedContext();
        return new Intent(Intent.ACTION_VIEW)
                .setPackage(PHONEPE_APP_PACKAGE)
                .putExtra("data", request.data)
                .putExtra("checksum", request.checksum)
                .putExtra("url", request.url)
                .putExtra("headers", request.headers);
    }

    public static void logout() throws PhonePeInitException {
        initialisedContext();
        context = null;
    }

    private static Context initialisedContext() throws PhonePeInitException {
        if (context == null) {
            throw new PhonePeInitException("PhonePe.init(context) has not been called");
        }
        return context;
    }
}
