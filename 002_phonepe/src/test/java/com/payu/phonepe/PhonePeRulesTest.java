/*
 * Checks the helper rules directly, without a full payment: adding the sdk_platform entry to post
 * data, parsing post data into a map, the default URLs when meta-data is absent, picking status
 * from a verification reply and reading the gateway's payment reply. Each test builds only the
 * object it calls.
 */
package com.payu.phonepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the payment flows rest on: the sdk_platform entry, post-data parsing, the default
 * hosts, the gateway's payment reply and the verification reply's status.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePeRulesTest {

    /**
     * The entry addSdkPlatform adds, as JSON.
     */
    private static final String ENTRY = "{\"platform\":\"android\",\"name\":\"phonepe\",\"version\":\"1.8.7\"}";

    @Test
    public void sdkPlatformEntryIsAddedToWhatThePostDataHolds() {
        PhonePeUtils utils = new PhonePeUtils();

        HashMap added = PhonePeUtils.parseQuery(utils.addSdkPlatform("key=k&txnid=t"));
        assertEquals("k", added.get("key"));
        assertEquals("[" + ENTRY + "]", added.get("sdk_platform"));

        // When sdk_platform already holds a JSON array, the entry is appended as its last element.
        HashMap appended = PhonePeUtils.parseQuery(utils.addSdkPlatform("key=k&sdk_platform=[{\"name\":\"other\"}]"));
        assertEquals("[{\"name\":\"other\"}," + ENTRY + "]", appended.get("sdk_platform"));

        // When sdk_platform is not a JSON array, the value is kept unchanged and no entry is
        // added.
        HashMap kept = PhonePeUtils.parseQuery(utils.addSdkPlatform("key=k&sdk_platform=plain"));
        assertEquals("plain", kept.get("sdk_platform"));
        assertEquals("k", kept.get("key"));
    }

    @Test
    public void postDataParsing() {
        // A bare name maps to "", "a=b=c" keeps only "b", and the later of two keys wins; null
        // input gives an empty map.
        HashMap query = PhonePeUtils.parseQuery("flag&a=b=c&key=k1&key=k2");
        assertEquals("", query.get("flag"));
        assertEquals("b", query.get("a"));
        assertEquals("k2", query.get("key"));
        assertTrue(PhonePeUtils.parseQuery(null).isEmpty());
    }

    @Test
    public void verificationStatusIsFailureUnlessTheReplyNamesOne() {
        // Built with new, outside any lifecycle, since parseStatus only reads its argument.
        PayUPhonePeActivity activity = new PayUPhonePeActivity();
        assertEquals("success", activity.parseStatus("{\"status\":\"success\"}"));
        // Only the status field counts: a reply with just unmappedstatus, or text that is not
        // JSON, gives "failure".
        assertEquals("failure", activity.parseStatus("{\"unmappedstatus\":\"captured\"}"));
        assertEquals("failure", activity.parseStatus("not json"));
    }

    @Test
    public void urlsFallBackToTheDefaultHostsWithoutMetaData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        PhonePeUtils.configureUrls(activity);

        assertEquals("https://info.payu.in/merchant/postservice.php?form=2", PhonePeController.SINGLETON.getWebServiceUrl());
        assertEquals("https://secure.payu.in/_payment", PhonePeController.SINGLETON.getPostUrl());
    }

    @Test
    public void replyWithoutEncodedDataGivesNoRequestEvenAfterAnEarlierOne() {
        PhonePePaymentHandler handler = new PhonePePaymentHandler();
        assertEquals("d1", handler.parsePaymentRequest("{\"encodedData\":\"d1\",\"checksum\":\"c1\"}").getEncodedData());

        // The same handler returns null for a reply without encodedData, so nothing from the
        // earlier parse carries over.
        assertNull(handler.parsePaymentRequest("{\"status\":0,\"msg\":\"error\"}"));
    }
}
