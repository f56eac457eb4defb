/*
 * Collects helpers for the PhonePe payment flow: JSON analytics payloads, form-style post data
 * handling, a shared progress dialog, alert dialogs, base URLs from manifest meta-data, an HTTPS
 * POST connection and WebView cookies. Post data travels as a "key=value&key=value" string that
 * parseQuery splits into a map, which addSdkPlatform edits and buildPostData joins back. The
 * progress dialog lives in one static field, so showProgressDialog and dismissProgressDialog must
 * be paired. Most methods catch their own exceptions and return a fallback ("{}", "" or null)
 * instead of throwing.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;

import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics;
import com.payu.phonepe.callbacks.ShouldShowCallback;
import com.payu.socketverification.widgets.PayUProgressDialog;
import com.phonepe.intent.sdk.api.PhonePeInitException;
import com.phonepe.intent.sdk.api.ShowPhonePeCallback;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonePeUtils {
    /**
     * One dialog shared by every caller; it is built on the first show and dropped on dismiss, so
     * the activity and loader from that first show stay in use until the next dismiss.
     */
    private static PayUProgressDialog progressDialog;

    public static String buildAnalyticsPayload(Context context, String event_key, String event_value, String merchantkey, String txnID) {
        // Returned as is when anything below throws, for example when event_value is null and
        // URLEncoder throws.
        String payLoad = "{}";
        try {

            JSONObject json = new JSONObject();
            json.put("txnid", txnID);
            json.put("merchant_key", merchantkey);
            json.put("event_key", event_key);
            // The value is URL-encoded as UTF-8, so "failure transaction" is stored as
            // "failure+transaction".
            json.put("event_value", URLEncoder.encode(event_value, "UTF-8"));
            json.put("package_name", context.getPackageName());
            json.put("ts", currentTimestamp());
            json.put("application_version", getAppVersion(context));
            // Optional fields are added only when set, so an empty version leaves the key out
            // rather than writing "".
            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version)) {
                json.put("upi_sdk_version", PhonePe.upi_sdk_version);
            }
            // The same fixed SDK version is written by logDeviceAnalytics and addSdkPlatform.
            json.put("phonepe_sdk_version", "1.6.2");
            if (!TextUtils.isEmpty(PhonePe.cb_version_name)) {
                json.put("cb_version_name", PhonePe.cb_version_name);
            }
            payLoad = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return payLoad;

    }

    private static String currentTimestamp() {
        try {
            Date date = new Date(System.currentTimeMillis());
            // Local time zone at one-second precision, for example "yyyy-MM-dd HH:mm:ss" filled in
            // as date and 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Splits form data into a map without URL-decoding: "txnid=42&amount=10" gives {txnid=42,
     * amount=10}, "flag" gives {flag=""}, and a null input gives an empty map.
     */
    static HashMap<String, String> parseQuery(String postData) {
        HashMap<String, String> pairs = new HashMap<>();
        if (postData != null) {
            StringTokenizer tokenizer = new StringTokenizer(postData, "&");
            while (tokenizer.hasMoreTokens()) {
                // split drops trailing empty strings, so "key=" yields one element and is stored
                // with "". With "a=b=c" only "b" is kept as the value.
                String[] keyValue = tokenizer.nextToken().split("=");
                if (keyValue != null && keyValue.length > 0 && keyValue[0] != null) {
                    pairs.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
            }
        }
        return pairs;


    }

    private static String getResolution(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Reports screen density in dpi, not pixel size, so a 480 dpi screen gives "480".
        return displaymetrics.densityDpi + "";
    }

    private static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The host app's versionName, or "" when the package lookup fails.
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    static void checkPhonePeShown(WeakReference<Activity> activityWeakReference, ShouldShowCallback callback) {
        try {
            com.phonepe.intent.sdk.api.PhonePe.shouldShow(new ShowPhonePeCallback() {
                @Override
                public void onResponse(boolean response) {
                    callback.onResponse(response);
                }
            });
        } catch (PhonePeInitException e) {
            // If PhonePe's SDK is not initialised, the caller still gets an answer, false, instead
            // of waiting.
            callback.onResponse(false);
            e.printStackTrace();
        }
    }

    static void showProgressDialog(Activity activity, View customLoader) {
        // An existing dialog is reused, so a different activity or loader passed here is ignored
        // until dismissProgressDialog clears the field.
        if (progressDialog == null) progressDialog = new PayUProgressDialog(activity, customLoader);
        if (customLoader == null)
            progressDialog.setPayUDialogSettings(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    static void dismissProgressDialog(Activity activity) {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed())
            progressDialog.dismiss();
        // Cleared even when the dialog could not be dismissed, so the next show builds a new
        // dialog for the current activity.
        progressDialog = null;
    }

    static void logDeviceAnalytics(String merchantKey, Activity activity, String postData) {
        JSONObject json = new JSONObject();
        try {
            HashMap<String, String> postDataPairs = parseQuery(postData);
            // A post string without txnid makes get return null, and org.json's put then leaves
            // the key out.
            json.put("txnid", postDataPairs.get("txnid"));
            json.put("merchant_key", merchantKey);
            json.put("os_version", Build.VERSION.SDK_INT + "");
            json.put("resolution", getResolution(activity));

            json.put("device_manufacturer", Build.MANUFACTURER);
            json.put("device_model", Build.MODEL);

            json.put("SDK_Name", "PHONEPE");

            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version)) {
                json.put("upi_sdk_version", PhonePe.upi_sdk_version);
            }
            json.put("phonepe_sdk_version", "1.6.2");
            if (!TextUtils.isEmpty(PhonePe.cb_version_name)) {
                json.put("cb_version_name", PhonePe.cb_version_name);
            }

            json.put("package_name", activity.getPackageName());
            // The factory is asked for the device analytics type, and the result is cast to
            // PayUDeviceAnalytics before logging the JSON string.
            PayUDeviceAnalytics payUDeviceAnalytics = (PayUDeviceAnalytics) new AnalyticsFactory(activity.getApplicationContext()).getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS);
            payUDeviceAnalytics.log(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    static void configureUrls(Activity activity) {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data the empty bundle makes both getString calls return their defaults.
            Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;

            String webServiceBaseUrl = bundle.getString("payu_web_service_url", "https://info.gateway.example");
            final String webServiceURL = webServiceBaseUrl + "/merchant/postservice.php?form=2";
            String postBaseUrl = bundle.getString("payu_post_url", "https://secure.gateway.example");
            // A manifest payu_post_url of B gives a post URL of B + "/_payment"; the web service
            // URL is built the same way with "/merchant/postservice.php?form=2".
            final String postURL = postBaseUrl + "/_payment";
            PhonePeController.SINGLETON.setWebServiceUrl(webServiceURL);
            PhonePeController.SINGLETON.setPostUrl(postURL);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    static void showAlertDialog(Activity activity, DialogInterface.OnClickListener clickListener, String positiveButtonText, String negText, String title, String message) {
        // Without a listener no dialog is shown. The one listener serves both buttons and tells
        // them apart by the which argument.
        if (clickListener != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.payu_network_dialog);
            if (title != null)
                builder.setTitle(title);
            if (message != null)
                builder.setMessage(message);
            if (positiveButtonText != null)
                builder.setPositiveButton(positiveButtonText, clickListener);
            if (negText != null)
                builder.setNegativeButton(negText, clickListener);
            builder.show();

        }
    }

    /**
     * Joins pairs in HashMap iteration order, so pairs may come back in a different order than
     * they arrived.
     */
    private String buildPostData(HashMap<String, String> postData) {
        StringBuilder builder = new StringBuilder();
        for (String key : postData.keySet())
            builder.append(key).append("=").append(postData.get(key)).append("&");

        return builder.toString().substring(0, builder.lastIndexOf("&"));
    }

    public String addSdkPlatform(String postData) {
        String sdkPlatform = "";
        HashMap<String, String> postValue = parseQuery(postData);
        // An existing sdk_platform value is expected to be a JSON array that other SDK layers have
        // already filled in.
        if (postValue.containsKey("sdk_platform"))
            sdkPlatform = postValue.get("sdk_platform");
        JSONArray jsonArray;
        try {
            if (!TextUtils.isEmpty(sdkPlatform))
                jsonArray = new JSONArray(sdkPlatform);
            else jsonArray = new JSONArray();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", "android");
            jsonObject.put("name", "phonepe");
            jsonObject.put("version", "1.6.2");

            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            // If the existing value is not valid JSON, the data is rebuilt with that value
            // unchanged and no entry is added.
            return buildPostData(postValue);
        }

        // With no prior value this writes an array holding one object with platform android, name
        // phonepe and version 1.6.2.
        postValue.put("sdk_platform", jsonArray.toString());

        return buildPostData(postValue);

    }


    /**
     * Returns null if any step throws, so callers must check for null before reading the response.
     */
    public HttpsURLConnection openPostConnection(String strURL, String formData, int socketTimeout, String cookies) {
        HttpsURLConnection urlConnection;
        HttpsURLConnection connection = null;

        try {

            urlConnection = (HttpsURLConnection) new URL(strURL).openConnection();
            urlConnection.setRequestMethod("POST");


            // Passing -1 keeps the platform's default connect timeout; other values are
            // milliseconds.
            if (socketTimeout != -1) {
                urlConnection.setConnectTimeout(socketTimeout);

            }

            //set headers

            urlConnection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded");

            if (formData != null) {
                // The length is taken from the same getBytes() call used for the body, so header
                // and body agree.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(formData.getBytes().length));
            }
            if (cookies != null)
                urlConnection.setRequestProperty("Cookie", cookies);


            // The body is written here, so the request is sent before the caller reads the
            // response.
            urlConnection.setDoOutput(true);
            if (formData != null) {
                OutputStream out = urlConnection.getOutputStream();
                out.write(formData.getBytes());
            }


            connection = urlConnection;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return connection;

    }


    /**
     * Rebuilds the cookie header from the WebView CookieManager. "a=1; b=2" comes back as "a=1;
     * b=2", because the space kept before "b" restores the separator. A value containing "=" is
     * kept whole, and a cookie with no "=" is kept as it is. Returns "" when there are no cookies
     * or when anything throws.
     */
    public String getCookies(Context appContext, String domainName) {
        String cookies = "";
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieHeader = cookieManager.getCookie(domainName);
            if (cookieHeader != null) {
                String[] cookieList = cookieHeader.split(";");
                for (String cookie : cookieList) {
                    String[] pair = cookie.split("=", 2);
                    cookies = cookies + (pair.length > 1 ? pair[0] + "=" + pair[1] : cookie) + ";";
                }
            }
            if (cookies.length() > 0) {
                // Drops the trailing ";" the loop adds after the last cookie.
                cookies = cookies.substring(0, cookies.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return cookies;

    }
}
