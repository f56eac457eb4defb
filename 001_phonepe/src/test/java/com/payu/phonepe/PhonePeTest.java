/*
 * Runs the library through its public entry point under Robolectric, against a local
 * PaymentGateway whose URL is written into the host app's meta-data as both the web-service and
 * post URL. Each merchant callback is appended to events as one string, and every test asserts on
 * the whole sequence. Replies from the gateway arrive off the main thread, so each call that
 * triggers one is followed by await, which keeps idling the main looper until a condition holds.
 * The pay helper takes a payment from the library activity the host starts, through the request
 * that activity sends to the PhonePe app, to a simulated app result and the activity finishing.
 */
package com.payu.phonepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;
import com.phonepe.intent.sdk.api.PhonePeInitException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.gateway.PaymentGateway;

/**
 * Release 1.3-beta as a merchant calls it, against the gateway stand-in: availability, a
 * payment in the PhonePe app and the wrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePeTest {

    /**
     * Expected verification reply: the first %s fills status and the second fills unmappedstatus,
     * while txnid stays t1 to match the post data pay sends. For example, a cancel formats as
     * status failure with unmappedstatus cancelled.
     */
    private static final String REPLY = "{\"status\":\"%s\",\"unmappedstatus\":\"%s\",\"txnid\":\"t1\"}";

    /**
     * Only "phonepeKey" is registered with this gateway, so an availability check with any other
     * key gets error code 1.
     */
    private final PaymentGateway gateway = new PaymentGateway(0, "phonepeKey");
    /**
     * The host goes through its full create, start and resume lifecycle, so the library can start
     * activities and show dialogs from it.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every assertion compares this whole list, so one extra or missing callback fails the test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Uses the single-argument callbacks and prefixes each event with its kind, so a success with
     * reply R records as "success R".
     */
    private final PayUPhonePeCallback merchant = new PayUPhonePeCallback() {
        @Override
        public void onPaymentOptionSuccess(String payuResponse) {
            events.add("success " + payuResponse);
        }

        @Override
        public void onPaymentOptionFailure(String payuResponse) {
            events.add("failure " + payuResponse);
        }

        @Override
        public void onPaymentOptionInitialisationSuccess(boolean responseFlag) {
            events.add("initialisationSuccess " + responseFlag);
        }

        @Override
        public void onPaymentOptionInitialisationFailure(int errorCode, String errorMessage) {
            events.add("initialisationFailure " + errorCode + " " + errorMessage);
        }
    };

    /**
     * Field initialisers run before this body, so gateway and host already exist here; IOException
     * is declared for them.
     */
    public PhonePeTest() throws IOException {
        // Robolectric hands back the host package's mutable PackageInfo, and the library reads its
        // URLs from this meta-data.
        PackageInfo app = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName());
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("payu_web_service_url", gateway.url());
        app.applicationInfo.metaData.putString("payu_post_url", gateway.url());
        // The progress dialog is shared across tests in the JVM, so one left showing by an earlier
        // test is dismissed before this one starts.
        PhonePeUtils.dismissProgressDialog(host);
    }

    /**
     * Each test builds its own gateway, so stopping it after every test keeps a running gateway
     * from carrying over into the next one.
     */
    @After
    public void stopGateway() {
        gateway.stop();
    }

    /**
     * Registering an empty package under the SDK's PhonePe package name is enough for the
     * availability check to treat the app as installed.
     */
    private void installPhonePeApp() {
        PackageInfo phonePeApp = new PackageInfo();
        phonePeApp.packageName = com.phonepe.intent.sdk.api.PhonePe.PHONEPE_APP_PACKAGE;
        shadowOf(host.getPackageManager()).installPackage(phonePeApp);
    }

    /**
     * Gives up after 10000 ms. Each pass idles the main looper so that posted callbacks run, then
     * sleeps 20 ms so the pool threads can make progress.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void checkAvailability(String key) {
        // The count is taken before the call, so the wait ends on this call's own event and not on
        // one left from an earlier check.
        int before = events.size();
        PhonePe.getInstance().checkForPaymentAvailability(host, merchant, "hash", key, key + ":user");
        await(() -> events.size() > before);
    }

    @Test
    public void availabilityNeedsTheAppAndARegisteredKey() {
        // This first check runs before the app is installed and yields error 2. After install, the
        // registered key succeeds and "otherKey" gets error 1, giving three events in that order.
        checkAvailability("phonepeKey");
        installPhonePeApp();
        checkAvailability("phonepeKey");
        checkAvailability("otherKey");

        assertEquals(Arrays.asList("initialisationFailure 2 Phonepe Application not installed.",
                "initialisationSuccess true",
                "initialisationFailure 1 merchant_key_not_register_for_phonepe"), events);
    }

    /**
     * Starts a payment, lets the PhonePe app answer, and returns the library's activity once it
     * has reported.
     */
    private ActivityController<PayUPhonePeActivity> pay(Runnable payment, int resultCode, Intent data) {
        // Clearing first means the poll below can only see the activity that this payment starts.
        shadowOf(host).clearNextStartedActivities();
        payment.run();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes what it returns, so the one-element array keeps the
        // intent from the first non-null poll.
        await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        // The library activity is built from the exact intent the host started; setup makes it
        // send its request to the PhonePe app.
        ActivityController<PayUPhonePeActivity> controller = Robolectric.buildActivity(PayUPhonePeActivity.class, started[0]).setup();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(com.phonepe.intent.sdk.api.PhonePe.PHONEPE_APP_PACKAGE, request.intent.getPackage());
        assertEquals("/v3/debit", request.intent.getStringExtra("url"));
        // Only the checksum's fixed suffix is checked, because the rest of it varies.
        assertTrue(request.intent.getStringExtra("checksum").endsWith("###1"));
        // Delivers the chosen result code and data as the PhonePe app's answer; the activity then
        // checks the result at the gateway and calls the merchant.
        shadowOf(controller.get()).receiveResult(request.intent, resultCode, data);
        // Waits until the activity has called finish, which comes after it reports to the
        // merchant.
        await(controller.get()::isFinishing);
        return controller;
    }

    private ActivityController<PayUPhonePeActivity> pay(boolean userCacheEnabled, int resultCode, Intent data) {
        // The txnid t1 in this post data is the txnid echoed in REPLY.
        return pay(() -> PhonePe.getInstance().makePayment(merchant, host, "key=phonepeKey&txnid=t1&amount=10", userCacheEnabled),
                resultCode, data);
    }

    private static boolean phonePeLoggedIn() {
        try {
            // Calling logout has a side effect: a true result means the SDK accepted the call and
            // is now logged out. Check it at most once per test.
            com.phonepe.intent.sdk.api.PhonePe.logout();
            return true;
        } catch (PhonePeInitException e) {
            return false;
        }
    }

    @Test
    public void paymentInTheAppIsVerifiedAtTheReturnUrl() {
        // With the user cache off, the SDK no longer accepts logout after the activity is
        // destroyed.
        ActivityController<PayUPhonePeActivity> controller = pay(false, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS"));

        assertEquals(Collections.singletonList("success " + String.format(REPLY, "success", "success")), events);
        controller.destroy();
        assertFalse(phonePeLoggedIn());
    }

    @Test
    public void failedPaymentKeepsTheCachedUser() {
        // With the cache on and a failed payment, the SDK still accepts logout after destroy.
        ActivityController<PayUPhonePeActivity> controller = pay(true, Activity.RESULT_OK, new Intent().putExtra("STATUS", "FAILURE"));

        assertEquals(Collections.singletonList("failure " + String.format(REPLY, "failure", "failure")), events);
        controller.destroy();
        assertTrue(phonePeLoggedIn());
    }

    @Test
    public void cancelOrNoResultInTheAppIsPostedAsCancelled() {
        // Both a cancel and an OK result without data are reported as failure with unmappedstatus
        // cancelled, so the list holds the same string twice.
        pay(true, Activity.RESULT_CANCELED, null);
        pay(true, Activity.RESULT_OK, null);

        String cancelled = "failure " + String.format(REPLY, "failure", "cancelled");
        assertEquals(Arrays.asList(cancelled, cancelled), events);
    }

    @Test
    public void urlsFallBackToTheDefaultHostsWithoutMetaData() {
        // With the meta-data removed, configureUrls finds neither key, so the asserted values are
        // its built-in defaults.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = null;
        PhonePeUtils.configureUrls(host);

        assertEquals("https://info.payu.in/merchant/postservice.php?form=2", PhonePeSession.SINGLETON.getServiceUrl());
        assertEquals("https://secure.payu.in/_payment", PhonePeSession.SINGLETON.getPostUrl());
    }

    @Test
    public void wrapperHandsEachEventToTheHandler() {
        List<String> handled = new ArrayList<>();
        // The wrapper routes each callback to this InvocationHandler, which records the method
        // name and the arguments. add's Boolean result serves as the handler's return value.
        PhonePeWrapper wrapper = new PhonePeWrapper((proxy, method, args) -> handled.add(method.getName() + Arrays.toString(args)));
        // The first check runs before the app is installed, so its event is the error-2 failure.
        wrapper.checkForPaymentAvailability(host, "hash", "phonepeKey", "phonepeKey:user");
        await(() -> handled.size() == 1);
        installPhonePeApp();
        wrapper.checkForPaymentAvailability(host, "hash", "phonepeKey", "phonepeKey:user");
        await(() -> handled.size() == 2);
        // This post data has no txnid, and the handler receives onPaymentOptionFailure with a null
        // argument, the third event.
        wrapper.makePayment(host, "key=phonepeKey&amount=10", true);
        await(() -> handled.size() == 3);
        // The wrapper's payment goes through the same pay steps, so the success reply becomes the
        // fourth event.
        pay(() -> wrapper.makePayment(host, "key=phonepeKey&txnid=t1&amount=10", true), Activity.RESULT_OK,
                new Intent().putExtra("STATUS", "SUCCESS"));

        assertEquals(Arrays.asList("onPaymentOptionInitialisationFailure[2, Phonepe Application not installed.]",
                "onPaymentOptionInitialisationSuccess[true]", "onPaymentOptionFailure[null]",
                "onPaymentOptionSuccess[" + String.format(REPLY, "success", "success") + "]"), handled);
    }
}
