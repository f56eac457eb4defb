/*
 * Runs the collect-page flow under Robolectric: the library activity started with payment_type 2
 * loads the payment into a WebView. A shadow captures what the WebView posts. The tests then call
 * the PhonePeJsBridge registered as "PayU" directly to play the page's script events. A Merchant
 * records the callbacks. Its URL only builds the post target, because postUrl is captured and
 * nothing is sent. Back-button handling, the reflective wrapper and the analytics files written
 * under the app's files directory are covered as well.
 */
package com.payu.phonepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.payu.phonepe.javascript.PhonePeJsBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * With the PhonePe app absent the payment runs on the collect page in a WebView: the page's
 * results, back, the wrapper and analytics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CollectPageTest.PostRecordingWebView.class)
public class CollectPageTest {

    /**
     * Robolectric drops WebView.postUrl: this keeps what was posted.
     */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Holds the last URL and body handed to postUrl; both stay null until the activity posts.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The body is decoded as UTF-8 so that tests can look for substrings such as the
            // bankcode.
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private final Merchant merchant = new Merchant("http://127.0.0.1:9");

    /**
     * The version fields are static on PhonePe, so they are cleared after every test; otherwise
     * the analytics test's "u1" would leak into later tests.
     */
    @After
    public void clearVersions() {
        PhonePe.upi_sdk_version = null;
        PhonePe.cb_version_name = null;
    }

    private ActivityController<PayUPhonePeActivity> openCollectPage() {
        // The post data sends bankcode PPINTENT, but the page is posted with bankcode=PHONEPE and
        // no PPINTENT, as pagePostsThePaymentAndReportsBothResults checks.
        PhonePe.getInstance().makePayment(merchant, merchant.activity, "key=k1&txnid=t1&pg=CASH&bankcode=PPINTENT", false);
        return collectPageStartedBy(merchant);
    }

    private static ActivityController<PayUPhonePeActivity> collectPageStartedBy(Merchant merchant) {
        Intent intent = shadowOf(merchant.activity).getNextStartedActivity();
        assertEquals(PayUPhonePeActivity.class.getName(), intent.getComponent().getClassName());
        // payment_type 2 marks the collect page; the app path in PhonePeAppTest starts the
        // activity with 1.
        assertEquals(2, intent.getIntExtra("payment_type", 0));
        return Robolectric.buildActivity(PayUPhonePeActivity.class, intent).setup();
    }

    private static PhonePeJsBridge bridge(PayUPhonePeActivity activity) {
        // The interface is fetched by its registered name "PayU", so calling its methods plays the
        // events the page's script would raise.
        return (PhonePeJsBridge) shadowOf((WebView) activity.findViewById(R.id.wvCollect)).getJavascriptInterface("PayU");
    }

    @Test
    public void pagePostsThePaymentAndReportsBothResults() {
        PayUPhonePeActivity activity = openCollectPage().get();

        assertEquals(R.style.phonepe_opaque_screen, (int) shadowOf(activity).callGetThemeResId());
        PostRecordingWebView webView = Shadow.extract(activity.findViewById(R.id.wvCollect));
        // The posted URL is the payu_post_url meta-data with "/_payment" appended.
        assertEquals("http://127.0.0.1:9/_payment", webView.postedUrl);
        assertTrue(webView.postedData.contains("bankcode=PHONEPE"));
        assertFalse(webView.postedData.contains("PPINTENT"));
        assertTrue(webView.postedData.contains("sdk_platform=[{\"platform\":\"android\",\"name\":\"phonepe\",\"version\":\"1.8.7\"}]"));

        // The PayU result and the page result are joined into one success callback carrying both
        // strings, and the activity then finishes.
        bridge(activity).onPayuSuccess("p");
        bridge(activity).onSuccess("m");
        assertEquals(Collections.singletonList("success[p, m]"), merchant.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payuFailureWithoutPageResultReportsAfterTimeout() {
        PayUPhonePeActivity activity = openCollectPage().get();

        bridge(activity).onPayuFailure("f");
        // After onPayuFailure with no page result, the report waits on the main looper: nothing
        // has arrived at 99 s, and by 101 s the failure arrives with a null page response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
        assertTrue(merchant.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.singletonList("failure[f, null]"), merchant.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesWithCancelledResult() {
        PayUPhonePeActivity activity = openCollectPage().get();

        // A cancel from the page sets RESULT_CANCELED with the page's string under the
        // payu_network_result key and finishes the activity.
        bridge(activity).onCancel("c");
        assertEquals(PayUPhonePeActivity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("c", shadowOf(activity).getResultIntent().getStringExtra(activity.getString(R.string.payu_network_result)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeThePageShowsFails() {
        // The activity is built by hand with a null post URL, so the page never loads. Back then
        // reports failure with both responses null and finishes right away.
        PhonePeController.SINGLETON.setCallback(merchant);
        PhonePeController.SINGLETON.setPostUrl(null);
        Intent intent = new Intent(merchant.activity, PayUPhonePeActivity.class)
                .putExtra("payment_type", 2).putExtra("postdata", "key=k1&txnid=t1");
        PayUPhonePeActivity activity = Robolectric.buildActivity(PayUPhonePeActivity.class, intent).setup().get();

        activity.onBackPressed();
        assertEquals(Collections.singletonList("failure[null, null]"), merchant.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnThePageAsksFirst() {
        ActivityController<PayUPhonePeActivity> controller = openCollectPage();
        PayUPhonePeActivity activity = controller.get();

        // On the loaded page, back first asks for confirmation. Dismissing gives onBackDismiss and
        // keeps the activity open; confirming gives onBackApprove and finishes it; destroy then
        // gives onPaymentTerminate.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.payu_gpay_do_you_really_want_to_cancel_the_transaction), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.payu_gpay_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the button click posted to the main looper before the events are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("backDismiss[]"), merchant.events);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.payu_gpay_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("backApprove[]", merchant.last());
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals("terminate[]", merchant.last());
    }

    @Test
    public void wrapperHandsEachEventToTheHandler() throws Exception {
        List<String> handled = new ArrayList<>();
        // Methods called with no arguments get null args and are recorded by name alone. Null is
        // returned because the handler here only records the call.
        PhonePeWrapper wrapper = new PhonePeWrapper((proxy, method, args) -> {
            handled.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        });
        // A live gateway is needed only for the availability check with key k1. It is stopped
        // before the payment, and with the PhonePe app not installed the payment opens the collect
        // page.
        stubs.gateway.PaymentGateway gateway = new stubs.gateway.PaymentGateway(0, "k1");
        Merchant merchant = new Merchant(gateway.url());
        wrapper.checkForPaymentAvailability(merchant.activity, "hash", "k1", "k1:user");
        Merchant.await(() -> !handled.isEmpty());
        gateway.stop();

        wrapper.makePayment(merchant.activity, "key=k1&txnid=t1", true);
        ActivityController<PayUPhonePeActivity> controller = collectPageStartedBy(merchant);
        // Back and then cancel yields onBackDismiss; the page's two results yield one success;
        // destroy yields onPaymentTerminate.
        controller.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        bridge(controller.get()).onPayuSuccess("p");
        bridge(controller.get()).onSuccess("m");
        controller.destroy();

        assertEquals(Arrays.asList("onPaymentOptionInitialisationSuccess[true]", "onBackDismiss",
                "onPaymentOptionSuccess[p, m]", "onPaymentTerminate"), handled);
    }

    @Test
    public void analyticsKeepTheFlowsEventsAndTheDeviceRecord() throws Exception {
        // Set before the flow so that both files carry it; cb_version_name stays null and must
        // then be absent from every record.
        PhonePe.upi_sdk_version = "u1";
        PayUPhonePeActivity activity = openCollectPage().get();
        bridge(activity).onPayuSuccess("p");

        // Each line of this file is one JSON analytics event; the flow writes exactly two of them.
        List<String> events = Files.readAllLines(new File(activity.getFilesDir(), "local_cache_analytics").toPath());
        List<String> kinds = new ArrayList<>();
        for (String event : events) {
            JSONObject json = new JSONObject(event);
            kinds.add(json.getString("event_key") + "=" + json.getString("event_value"));
            assertEquals("u1", json.getString("upi_sdk_version"));
            assertFalse(json.has("cb_version_name"));
        }
        assertEquals(Arrays.asList("payment_option=phonepe_collect", "trxn_status_phonepe_sdk=success_transaction"), kinds);

        // The device record file holds one JSON line, keyed by the payment's txnid.
        List<String> device = Files.readAllLines(new File(activity.getFilesDir(), "cb_local_cache_device").toPath());
        assertEquals(1, device.size());
        JSONObject record = new JSONObject(device.get(0));
        assertEquals("t1", record.getString("txnid"));
        assertEquals("PHONEPE", record.getString("SDK_Name"));
        assertEquals("u1", record.getString("upi_sdk_version"));
        assertFalse(record.has("cb_version_name"));
    }
}
