/*
 * Robolectric tests that drive the 1.6.2 JavascriptBridge directly and list every report reaching
 * the controller's callback. They check four things. onPayuSuccess then onSuccess yields one
 * success carrying both payloads and finishes the activity. onPayuFailure alone is reported, with
 * no merchant part, between 99 and 101 seconds of main-looper time. onCancel finishes with
 * RESULT_CANCELED and the payload. PhonePeUtils.configureUrls keeps the default URLs, and
 * addSdkPlatform adds a 1.6.2 platform entry.
 */
package com.payu.phonepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.payu.phonepe.callbacks.PayUPhonePeCallback;
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.phonepe.javascript.JavascriptBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Release 1.6.2: its JS bridge reports through the controller's callback, and its
 * utilities' own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class JavascriptBridgeTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    /**
     * getAnalyticsClass is typed to return Object, so the result is cast to the type this bridge's
     * constructor expects.
     */
    private final JavascriptBridge bridge = new JavascriptBridge(activity, (PayUAnalytics) new AnalyticsFactory(activity).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS));

    /**
     * The callback lives on the shared controller singleton; setting it in each new test instance
     * points reports at this instance's list.
     */
    public JavascriptBridgeTest() {
        PhonePeController.SINGLETON.setCallback(new PayUPhonePeCallback() {
            @Override
            public void onPaymentOptionSuccess(String payUResponse, String merchantResponse) {
                events.add("success " + payUResponse + " " + merchantResponse);
            }

            @Override
            public void onPaymentOptionFailure(String payUResponse, String merchantResponse) {
                // Concatenation turns a missing merchant response into the text "null".
                events.add("failure " + payUResponse + " " + merchantResponse);
            }
        });
    }

    @Test
    public void payuSuccessThenPageResultReportsBoth() {
        // One success entry holding both "p" and "m" shows the bridge holds the PayU result until
        // the page result arrives.
        bridge.onPayuSuccess("p");
        bridge.onSuccess("m");

        assertEquals(Collections.singletonList("success p m"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payuFailureWithoutPageResultReportsAfterTimeout() {
        bridge.onPayuFailure("f");
        // The main looper is paused under Robolectric, so the delayed report cannot run before the
        // clock passes its due time; at 99 seconds it has not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
        assertTrue(events.isEmpty());
        // At 101 seconds it has, which places the timeout within those two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Collections.singletonList("failure f null"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesWithCancelledResult() {
        bridge.onCancel("c");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The cancel payload travels in the result intent under the string resource
        // payu_network_result.
        assertEquals("c", shadowOf(activity).getResultIntent().getStringExtra(activity.getString(R.string.payu_network_result)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlsKeepTheirDefaultsWithoutMetaDataAndTheEntryNamesThisRelease() {
        // Under this test application's manifest, configureUrls leaves these defaults on the
        // controller.
        PhonePeUtils.configureUrls(activity);
        assertEquals("https://info.gateway.example/merchant/postservice.php?form=2", PhonePeController.SINGLETON.getWebServiceUrl());
        assertEquals("https://secure.gateway.example/_payment", PhonePeController.SINGLETON.getPostUrl());

        // Parsing the extended query back by key compares the decoded platform JSON, not its
        // encoded form.
        assertEquals("[{\"platform\":\"android\",\"name\":\"phonepe\",\"version\":\"1.6.2\"}]",
                PhonePeUtils.parseQuery(new PhonePeUtils().addSdkPlatform("key=k")).get("sdk_platform"));
    }
}
