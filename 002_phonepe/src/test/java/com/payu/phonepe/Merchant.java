/*
 * Plays the merchant for the second set of tests. It extends PayUPhonePeCallback and records every
 * callback as its name plus Arrays.toString of its arguments. The constructor points the
 * application's web-service and post URLs at the given gateway through meta-data. Static helpers
 * register the PhonePe app, probe the SDK through logout and run the main looper until a condition
 * holds. Tests read events directly or through last and awaitStartedActivity.
 */
package com.payu.phonepe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;
import com.phonepe.intent.sdk.api.PhonePeInitException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The merchant's side of a test: a host activity whose app meta-data points the library at a
 * gateway, the PhonePe app present or absent, and every callback it receives, as text.
 */
class Merchant extends PayUPhonePeCallback {

    /**
     * Filled on whichever thread calls the callback; tests read it only after await has idled the
     * main looper.
     */
    final List<String> events = new ArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    Merchant(String gatewayUrl) {
        // The application's own package is used, so the meta-data applies to every activity in the
        // app, the library's included.
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // A fresh package may have no meta-data bundle, so one is created; an existing bundle is
        // kept and only these two keys are overwritten.
        if (app.applicationInfo.metaData == null) {
            app.applicationInfo.metaData = new Bundle();
        }
        app.applicationInfo.metaData.putString("payu_web_service_url", gatewayUrl);
        app.applicationInfo.metaData.putString("payu_post_url", gatewayUrl);
        // An earlier test in this JVM may have left the shared progress dialog behind.
        PhonePeUtils.dismissProgressDialog(activity);
    }

    static void installPhonePeApp() {
        PackageInfo phonePeApp = new PackageInfo();
        phonePeApp.packageName = com.phonepe.intent.sdk.api.PhonePe.PHONEPE_APP_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(phonePeApp);
    }

    static boolean phonePeLoggedIn() {
        try {
            // logout has a side effect: after a true result the SDK is logged out, so the probe
            // must come after any step that needs the session.
            com.phonepe.intent.sdk.api.PhonePe.logout();
            return true;
        } catch (PhonePeInitException e) {
            return false;
        }
    }

    /**
     * Runs the main looper until the condition holds; network replies arrive from pool threads.
     */
    static void await(BooleanSupplier condition) {
        // Gives up after 10000 ms with an AssertionError, idling the main looper and sleeping 20
        // ms on each pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the library to start its activity from the host, and returns that intent.
     */
    Intent awaitStartedActivity() {
        Intent[] started = new Intent[1];
        // The wait also ends when a callback arrives first; the result is then null, which
        // unparsableGatewayReplyFails relies on.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null || !events.isEmpty());
        return started[0];
    }

    String last() {
        // Returns null for an empty list instead of throwing.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private void record(String name, Object... args) {
        // For example, record("failure", null, null) gives "failure[null, null]", and
        // record("backApprove") gives "backApprove[]".
        events.add(name + Arrays.toString(args));
    }

    @Override
    public void onPaymentOptionSuccess(String payUResponse, String merchantResponse) {
        record("success", payUResponse, merchantResponse);
    }

    @Override
    public void onPaymentOptionFailure(String payUResponse, String merchantResponse) {
        record("failure", payUResponse, merchantResponse);
    }

    @Override
    public void onPaymentOptionInitialisationSuccess(boolean isSuccess) {
        record("initialisationSuccess", isSuccess);
    }

    @Override
    public void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage) {
        record("initialisationFailure", errorCode, errorMessage);
    }

    @Override
    public void onBackApprove() {
        record("backApprove");
    }

    @Override
    public void onPaymentTerminate() {
        record("terminate");
    }

    @Override
    public void onBackDismiss() {
        record("backDismiss");
    }
}
