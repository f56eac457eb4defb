/*
 * Each test starts a local gateway on the port named by the manifest's payu_post_url meta-data. It
 * then opens MerchantActivity and waits until the merchant starts the library's payment screen,
 * and builds that screen from the captured intent. Finally it plays the other side: either the
 * PhonePe app returning a result, or the collect page's script calling the bridge. await pumps the
 * main looper between short sleeps, so results produced on background threads and posted back can
 * be delivered.
 */
package com.payu.phonepe.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.payu.phonepe.PayUPhonePeActivity;
import com.payu.phonepe.javascript.PhonePeJsBridge;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.gateway.PaymentGateway;

/**
 * The start: runs the merchant's app under Robolectric against the gateway stand-in that its
 * manifest points at, once with the PhonePe app on the device and once without. The merchant
 * prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * One server exists per test; it is created before each test and stopped after it so the port
     * is free for the next one.
     */
    private PaymentGateway gateway;

    @Before
    public void startGateway() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The gateway must listen on the port the library will post to, so the port is taken from
        // the same meta-data value.
        String url = pm.getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("payu_post_url");
        // Only MERCHANT_KEY is given, so the gateway lists the PhonePe intent for the merchant's
        // key.
        gateway = new PaymentGateway(Uri.parse(url).getPort(), MerchantActivity.MERCHANT_KEY);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time, after which the test fails instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the payment did not go on");
            }
            // Idling runs whatever has been posted to the main looper, such as replies delivered
            // back from background tasks; without it the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    /**
     * Opens the merchant's checkout and returns the library's payment screen once it is started.
     */
    private static ActivityController<PayUPhonePeActivity> checkout() throws InterruptedException {
        Activity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        // A one-element array lets the lambda store the intent, since a lambda may only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity hands each started intent out once, so the intent is kept the
        // moment it appears.
        await(() -> (started[0] = shadowOf(merchant).getNextStartedActivity()) != null);
        // Robolectric only records the start request, so the test builds the payment screen itself
        // from that intent.
        return Robolectric.buildActivity(PayUPhonePeActivity.class, started[0]).setup();
    }

    @Test
    public void withThePhonePeApp() throws InterruptedException {
        System.out.println("== The PhonePe app is installed: the payment runs in it");
        // Installing a package under the PhonePe app's package name makes package lookups on this
        // device find the app.
        PackageInfo phonePeApp = new PackageInfo();
        phonePeApp.packageName = com.phonepe.intent.sdk.api.PhonePe.PHONEPE_APP_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(phonePeApp);
        ActivityController<PayUPhonePeActivity> payment = checkout();

        // The device's part: the PhonePe app answers the library's request.
        Intent request = shadowOf(payment.get()).getNextStartedActivityForResult().intent;
        // The result is delivered against the captured request with RESULT_OK and STATUS SUCCESS,
        // as the app would return it.
        shadowOf(payment.get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS"));
        // The payment screen finishes once the library has handled the result and any replies it
        // waits for.
        await(payment.get()::isFinishing);
        payment.destroy();
    }

    @Test
    public void withoutThePhonePeApp() throws InterruptedException {
        System.out.println("== The PhonePe app is absent: the payment runs on the collect page");
        ActivityController<PayUPhonePeActivity> payment = checkout();

        // The page's part: its script calls the bridge.
        PhonePeJsBridge page = (PhonePeJsBridge) shadowOf((WebView) payment.get().findViewById(com.payu.phonepe.R.id.wvCollect))
                .getJavascriptInterface("PayU");
        // PayU's result is sent first and the page's result second, the order in which the bridge
        // reports one success carrying both.
        page.onPayuSuccess("{\"status\":\"success\",\"txnid\":\"collect\"}");
        page.onSuccess("{\"code\":\"PAYMENT_SUCCESS\"}");
        // Destroying the screen ends its lifecycle before the gateway is stopped.
        payment.destroy();
    }
}
