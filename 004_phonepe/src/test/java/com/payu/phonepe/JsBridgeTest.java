/*
 * Robolectric tests for the 1.5.5-alpha bridge. They feed its JavaScript entry points and collect
 * the controller's callback reports in a per-test list. They check that a success waits for both
 * the PayU and the page results, and that a lone PayU failure is reported with a null merchant
 * part once the main looper passes 99 seconds and reaches 101. They also check that cancel ends
 * with RESULT_CANCELED. PhonePeHelper's URL defaults, platform entry and cookie joining are
 * checked as well.
 */
package com.payu.phonepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;
import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.phonepe.bridge.JsBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Release 1.5.5-alpha: its JS bridge reports through the controller's callback, and its
 * utilities' own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    /**
     * This release's bridge takes the analytics object from getInstance with the event cache name,
     * not from a factory.
     */
    private final JsBridge bridge = new JsBridge(activity, PayUAnalytics.getInstance(activity, "local_cache_analytics"));

    /**
     * Re-registering on the singleton controller in every test instance keeps a previous test's
     * callback, and its list, from receiving this test's reports.
     */
    public JsBridgeTest() {
        PhonePeController.SINGLETON.setCallback(new PayUPhonePeCallback() {
            @Override
            public void onPaymentOptionSuccess(String payUResponse, String merchantResponse) {
                // Each report is flattened to one string, so a null part appears literally as
                // "null".
                events.add("success " + payUResponse + " " + merchantResponse);
            }

            @Override
            public void onPaymentOptionFailure(String payUResponse, String merchantResponse) {
                events.add("failure " + payUResponse + " " + merchantResponse);
            }
        });
    }

    @Test
    public void payuSuccessThenPageResultReportsBoth() {
        // The order is PayU result then page result, and exactly one joined success is expected.
        bridge.onPayuSuccess("p");
        bridge.onSuccess("m");

        assertEquals(Collections.singletonList("success p m"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payuFailureWithoutPageResultReportsAfterTimeout() {
        bridge.onPayuFailure("f");
        // Main-looper time only moves when the test idles it; no report after 99 seconds means the
        // timeout is longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
        assertTrue(events.isEmpty());
        // Two more seconds, 101 in total, let the delayed failure run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Collections.singletonList("failure f null"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesWithCancelledResult() {
        bridge.onCancel("c");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The cancel payload is read back from the result intent under the key held in the
        // payu_network_result string resource.
        assertEquals("c", shadowOf(activity).getResultIntent().getStringExtra(activity.getString(R.string.payu_network_result)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlsKeepTheirDefaultsWithoutMetaDataAndTheEntryNamesThisRelease() {
        // With this test application's manifest, configureUrls leaves the two defaults asserted
        // next.
        PhonePeHelper.configureUrls(activity);
        assertEquals("https://info.gateway.example/merchant/postservice.php?form=2", PhonePeController.SINGLETON.getWebServiceUrl());
        assertEquals("https://secure.gateway.example/_payment", PhonePeController.SINGLETON.getPostUrl());

        // addSdkPlatform extends "key=k", and parseQueryString pulls the sdk_platform value back
        // out for comparison.
        assertEquals("[{\"platform\":\"android\",\"name\":\"phonepe\",\"version\":\"1.5.5-alpha\"}]",
                PhonePeHelper.parseQueryString(new PhonePeHelper().addSdkPlatform("key=k")).get("sdk_platform"));
    }

    @Test
    public void cookiesKeepEmptyValuesAndValuesWithEquals() {
        // The "ab==" value contains '=' characters, so getCookies must not cut a value at the
        // first '=' after the name.
        CookieManager.getInstance().setCookie("https://secure.gateway.example", "token=ab==");
        // A cookie with an empty value must still appear, as "empty=".
        CookieManager.getInstance().setCookie("https://secure.gateway.example", "empty=");
        CookieManager.getInstance().setCookie("https://secure.gateway.example", "last=1");

        // The expected string keeps the three cookies in the order they were set, joined by "; ".
        assertEquals("token=ab==; empty=; last=1", new PhonePeHelper().getCookies(activity, "https://secure.gateway.example"));
    }
}
