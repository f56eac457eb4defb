/*
 * Static helpers shared by the transaction manager and the activity. They build analytics JSON,
 * parse query strings, read app and device details, run the SDK availability check, manage one
 * shared progress dialog, and load the PayU endpoints from manifest metadata into PhonePeSession.
 * The dialog lives in a static field, so showProgressDialog and dismissProgressDialog act on the
 * same instance even when different objects call them.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.payu.payuanalytics.analytics.PayUDeviceAnalytics;
import com.payu.phonepe.callbacks.PaymentAvailabilityCallback;
import com.payu.socketverification.widgets.PayUProgressDialog;
import com.phonepe.intent.sdk.api.PhonePeInitException;
import com.phonepe.intent.sdk.api.ShowPhonePeCallback;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONObject;

class PhonePeUtils {

    /**
     * Set on show and cleared on every dismiss, so the next show builds a new dialog for the
     * current activity.
     */
    private static PayUProgressDialog progressDialog;

    /**
     * Builds one analytics event as a JSON string. The event value is URL-encoded, so "result ok"
     * becomes "result+ok", and the two optional version fields appear only when non-empty. Any
     * exception gives "{}".
     */
    public static String buildEventJson(Context context, String eventKey, String eventValue, String merchantKey, String txnId, String applicationVersion) {

        try {
            JSONObject json = new JSONObject();
            json.put("txnid", txnId);
            json.put("merchant_key", merchantKey);
            json.put("event_key", eventKey);
            json.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));
            json.put("package_name", context.getPackageName());
            json.put("ts", currentTimestamp());
            json.put("application_version", applicationVersion);
            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version)) {
                json.put("upi_sdk_version", PhonePe.upi_sdk_version);
            }
            json.put("phonepe_sdk_version", "1.3-beta");
            if (!TextUtils.isEmpty(PhonePe.cb_version_name)) {
                json.put("cb_version_name", PhonePe.cb_version_name);
            }
            return json.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }


    /**
     * Formats the current time to the second as yyyy-MM-dd HH:mm:ss, using the default time zone;
     * it returns an empty string if formatting throws.
     */
    public static String currentTimestamp() {
        try {
            Date currentTimeStamp = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format.format(currentTimeStamp);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Splits on & and then on =, so "key=K&txnid=T&flag" gives key=K, txnid=T and flag="". Only
     * the text before a second = is kept, so "a=b=c" maps a to b. Values are not URL-decoded, a
     * repeated key keeps its last value, and null input gives an empty map.
     */
    public static HashMap<String, String> parseQueryString(String postData) {

        HashMap<String, String> map = new HashMap<String, String>();
        if (null == postData) {
            return map;
        }
        StringTokenizer tokenizer = new StringTokenizer(postData, "&");
        while (tokenizer.hasMoreTokens()) {
            String[] keyvaluePairs = tokenizer.nextToken().split("=");
            if (null != keyvaluePairs && keyvaluePairs.length > 0 && null != keyvaluePairs[0]) {
                map.put(keyvaluePairs[0], keyvaluePairs.length > 1 ? keyvaluePairs[1] : "");
            }
        }
        return map;
    }


    /**
     * Returns densityDpi as text, for example "480"; device analytics reports it as "resolution".
     */
    public static String getScreenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = activity.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi + "";
    }

    /**
     * Version name of the host app, or an empty string if its package info cannot be found.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Hands the SDK's shouldShow answer to the callback through ShowPhonePeCallback. If the SDK
     * throws PhonePeInitException, the callback gets false straight away.
     */
    public static void checkShouldShowPhonePe(WeakReference<Activity> activityRef,final PaymentAvailabilityCallback callback) {

        try {

            com.phonepe.intent.sdk.api.PhonePe.shouldShow(new ShowPhonePeCallback() {
                @Override
                public void onResponse(boolean shouldShow) {

                    callback.onPaymentAvailabilityResult(shouldShow);

                }
            });
        } catch (PhonePeInitException e) {

            callback.onPaymentAvailabilityResult(false);
            e.printStackTrace();
        }

    }

    /**
     * An existing dialog is reused, so the view given to the earlier show is kept. Without a
     * custom view, PayU's default dialog settings are applied. The dialog cannot be cancelled
     * while the request runs.
     */
    public static void showProgressDialog(Activity activity, View view) {
        if (null == progressDialog) {
            progressDialog = new PayUProgressDialog(activity, view);
        }

        if (null == view) {
            progressDialog.setPayUDialogSettings(activity);
        }

        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog(Activity activity) {
        // Dismisses the dialog only if it is showing and its activity is not finishing; the field
        // is cleared in every case.
        if (null != progressDialog && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();

        }
        progressDialog = null;
    }

    /**
     * Logs one device record (OS level, screen density, maker, model, package and versions),
     * tagged with the txnid from the post data. Any exception is printed and swallowed.
     */
    public static void sendDeviceAnalytics(String merchantKey, Activity activity, String postData) {

        JSONObject json = new JSONObject();
        try {
            json.put("txnid", PhonePeUtils.parseQueryString(postData).get("txnid"));
            json.put("merchant_key", merchantKey);
            json.put("os_version", Build.VERSION.SDK_INT + "");
            json.put("resolution", PhonePeUtils.getScreenDensity(activity));
            json.put("device_manufacturer", Build.MANUFACTURER);
            json.put("device_model", Build.MODEL);
            json.put("SDK_Name", "PHONEPE");
            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version)) {
                json.put("upi_sdk_version", PhonePe.upi_sdk_version);
            }
            json.put("phonepe_sdk_version", "1.3-beta");
            if (!TextUtils.isEmpty(PhonePe.cb_version_name)) {
                json.put("cb_version_name", PhonePe.cb_version_name);
            }
            json.put("package_name", activity.getPackageName());
            PayUDeviceAnalytics payUDeviceAnalytics = new PayUDeviceAnalytics(activity.getApplicationContext(), "cb_local_cache_device");
            payUDeviceAnalytics.log(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the optional manifest metadata "payu_web_service_url" and "payu_post_url", falling
     * back to built-in hosts. It stores the service URL with the postservice path appended, and
     * the post URL with "/_payment" appended, in PhonePeSession.
     */
    public static void configureUrls(Activity activity) {

        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
            String defaultHost = "https://info.payu.in";
            String baseUrl = bundle.getString("payu_web_service_url", defaultHost);
            String serviceProvider = "/merchant/postservice" + ".php?form=2";
            String postServiceUrl = baseUrl + serviceProvider;
            String payuForm = "https://secure.payu.in";
            String payuPostUrl = bundle.getString("payu_post_url", payuForm);
            String postUrl = payuPostUrl + "/_payment";
            PhonePeSession.SINGLETON.setServiceUrl(postServiceUrl);
            PhonePeSession.SINGLETON.setPostUrl(postUrl);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the session URLs keep their previous values.
            e.printStackTrace();
        }
    }

}
