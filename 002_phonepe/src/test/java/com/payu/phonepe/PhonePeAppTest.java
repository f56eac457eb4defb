/*
 * Covers the app path against a local PaymentGateway that registers "phonepeKey": the availability
 * check, then payments that the library activity, started with payment_type 1, hands to the
 * PhonePe app. payInApp installs the app, starts a payment and builds the library activity from
 * the intent the host started. answerApp feeds that activity the app's result and waits for the
 * merchant callback, which carries the gateway's verification reply. Further tests check what
 * destroy does to the SDK session, cancellation, a payment with no SDK session and a reply that
 * cannot be parsed.
 */
package com.payu.phonepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.gateway.PaymentGateway;

/**
 * Jobs 1 and 2 against the gateway stand-in: the availability check, and a payment in the PhonePe
 * app verified at the gateway's return URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePeAppTest {

    /**
     * Declared before merchant because the Merchant constructor needs gateway.url().
     */
    private final PaymentGateway gateway = new PaymentGateway(0, "phonepeKey");
    private final Merchant merchant = new Merchant(gateway.url());

    /**
     * The explicit constructor only declares the IOException the field initialisers may throw.
     */
    public PhonePeAppTest() throws IOException {
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    @Test
    public void availabilityFollowsTheGatewaysListForTheKey() {
        PhonePe.getInstance().checkForPaymentAvailability(merchant.activity, merchant, "hash", "phonepeKey", "phonepeKey:user");
        // The second check starts only after the first has reported, so the order of the two
        // events is fixed.
        Merchant.await(() -> !merchant.events.isEmpty());
        PhonePe.getInstance().checkForPaymentAvailability(merchant.activity, merchant, "hash", "otherKey", "otherKey:user");
        Merchant.await(() -> merchant.events.size() == 2);

        assertEquals(Arrays.asList("initialisationSuccess[true]",
                "initialisationFailure[1, merchant_key_not_register_for_phonepe]"), merchant.events);
    }

    @Test(expected = IllegalStateException.class)
    public void availabilityNeedsACallback() {
        // A null callback fails at once with IllegalStateException, before anything is sent.
        PhonePe.getInstance().checkForPaymentAvailability(merchant.activity, null, "hash", "phonepeKey", "phonepeKey:user");
    }

    /**
     * Pays with the PhonePe app installed, up to the app's request; returns the library's activity.
     */
    private ActivityController<PayUPhonePeActivity> payInApp(boolean userCacheEnabled) {
        Merchant.installPhonePeApp();
        PhonePe.getInstance().makePayment(merchant, merchant.activity, "key=phonepeKey&txnid=t1&amount=10", userCacheEnabled);
        Intent intent = merchant.awaitStartedActivity();
        // payment_type 1 marks the app path, unlike 2 for the collect page.
        assertEquals(1, intent.getIntExtra("payment_type", 0));
        return Robolectric.buildActivity(PayUPhonePeActivity.class, intent).setup();
    }

    private void answerApp(PayUPhonePeActivity activity, int resultCode, Intent data) {
        // Takes the request the activity sent to the app and answers it with the given code and
        // data.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        Merchant.await(() -> !merchant.events.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void paymentInTheAppIsVerifiedAtTheReturnUrl() {
        ActivityController<PayUPhonePeActivity> controller = payInApp(false);
        PayUPhonePeActivity activity = controller.get();

        // peek leaves the request in place, so answerApp can still take it afterwards.
        Intent app = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(com.phonepe.intent.sdk.api.PhonePe.PHONEPE_APP_PACKAGE, app.getPackage());
        assertEquals("/v3/debit", app.getStringExtra("url"));
        assertTrue(app.getStringExtra("checksum").endsWith("###1"));
        assertFalse(app.getStringExtra("data").isEmpty());
        // The headers extra is a serialized HashMap. Its callback URL is the gateway URL plus
        // "/callback/" plus the txnid, for example ".../callback/t1".
        HashMap<String, String> headers = (HashMap<String, String>) app.getSerializableExtra("headers");
        assertEquals(gateway.url() + "/callback/t1", headers.get("X-CALLBACK-URL"));
        assertEquals("POST", headers.get("X-CALLBACK-MODE"));

        answerApp(activity, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS"));
        assertEquals(Collections.singletonList(
                "success[{\"status\":\"success\",\"unmappedstatus\":\"success\",\"txnid\":\"t1\"}, null]"), merchant.events);
        assertTrue(activity.isFinishing());
        // Destroy reports onPaymentTerminate, and with the cache off the SDK session is gone
        // afterwards.
        controller.destroy();
        assertEquals("terminate[]", merchant.last());
        assertFalse(Merchant.phonePeLoggedIn());
    }

    @Test
    public void failedPaymentKeepsTheCachedUser() {
        ActivityController<PayUPhonePeActivity> controller = payInApp(true);

        answerApp(controller.get(), Activity.RESULT_OK, new Intent().putExtra("STATUS", "FAILURE"));
        assertEquals(Collections.singletonList(
                "failure[{\"status\":\"failure\",\"unmappedstatus\":\"failure\",\"txnid\":\"t1\"}, null]"), merchant.events);
        controller.destroy();
        // With the cache on, the SDK still accepts logout after destroy.
        assertTrue(Merchant.phonePeLoggedIn());
    }

    @Test
    public void cancelInTheAppIsPostedAsCancelled() {
        ActivityController<PayUPhonePeActivity> controller = payInApp(false);

        answerApp(controller.get(), Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(
                "failure[{\"status\":\"failure\",\"unmappedstatus\":\"cancelled\",\"txnid\":\"t1\"}, null]"), merchant.events);
    }

    @Test
    public void appPaymentWithoutTheSdkIsPostedAsCancelled() {
        Merchant.installPhonePeApp();
        PhonePe.getInstance().makePayment(merchant, merchant.activity, "key=phonepeKey&txnid=t1&amount=10", true);
        Intent intent = merchant.awaitStartedActivity();
        // This probe logs the SDK out before the activity is built, so the activity runs with no
        // SDK session and reports the payment as cancelled.
        assertTrue(Merchant.phonePeLoggedIn());
        PayUPhonePeActivity activity = Robolectric.buildActivity(PayUPhonePeActivity.class, intent).setup().get();
        Merchant.await(() -> !merchant.events.isEmpty());

        assertEquals(Collections.singletonList(
                "failure[{\"status\":\"failure\",\"unmappedstatus\":\"cancelled\",\"txnid\":\"t1\"}, null]"), merchant.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unparsableGatewayReplyFails() {
        Merchant.installPhonePeApp();
        // Without a txnid no activity starts; awaitStartedActivity returns null because the
        // failure callback arrived first, with both responses null.
        PhonePe.getInstance().makePayment(merchant, merchant.activity, "key=phonepeKey&amount=10", false);

        assertNull(merchant.awaitStartedActivity());
        assertEquals(Collections.singletonList("failure[null, null]"), merchant.events);
    }
}
