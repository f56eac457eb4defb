/*
 * Static helpers for the payment flow: they build analytics JSON for events and device details,
 * parse and rebuild form-encoded post strings, and load endpoint URLs from manifest meta-data into
 * the PhonePeController singleton. They also show and dismiss one shared progress dialog, open
 * HTTPS POST connections and collect WebView cookies. The only shared state is the static
 * progressDialog, so showProgressDialog and dismissProgressDialog are meant to be called in pairs.
 * appendSdkPlatform, openPostConnection and getCookies are instance methods but read no instance
 * fields. Most catch blocks log under LOG_TAG and fall back to a value such as "{}", "" or null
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
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;

import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics;
import com.payu.phonepe.callbacks.ShouldShowCallback;
import com.payu.socketverification.widgets.PayUProgressDialog;
import com.phonepe.intent.sdk.api.PhonePeInitException;
import com.phonepe.intent.sdk.api.ShowPhonePeCallback;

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

/**
 * This utils class contains various utilities that can be used
 * by other classes
 */

public class PhonePeUtils {

    private static final String LOG_TAG = "e";

    /**
     * One dialog shared by all callers: a non-null dialog is reused as is, together with the
     * activity that created it, until dismissProgressDialog clears the field.
     */
    private static PayUProgressDialog progressDialog;

    /**
     * Generates the analytics event json
     *
     * @return String representing generated JSON
     */

    public static String buildEventJson(Context context, String eventKey, String eventValue,
                                        String key, String txnId) {
        // Any failure, such as a null eventValue that URLEncoder rejects, drops the whole event
        // and returns the empty object "{}".
        try {
            JSONObject json = new JSONObject();

            // A null txnId or key removes the field instead of storing null, as Android's
            // JSONObject.put does for null values; the bridge's logEvent passes both as null.
            json.put("txnid", txnId);
            json.put("merchant_key", key);
            json.put("event_key", eventKey);
            // The value is form-encoded with UTF-8, so "card failed" is sent as "card+failed".
            json.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));
            json.put("package_name", context.getPackageName());
            json.put("ts", currentTimestamp());
            json.put("application_version", getAppVersion(context));

            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version))
                json.put("upi_sdk_version", PhonePe.upi_sdk_version);

            json.put("phonepe_sdk_version", "1.7.4");

            if (!TextUtils.isEmpty(PhonePe.cb_version_name))
                json.put("cb_version_name", PhonePe.cb_version_name);
            return json.toString();
        } catch (Exception exception) {
            Log.d(LOG_TAG, "Exception " + exception.getMessage());
        }
        return "{}";
    }

    /**
     * Returns the current timestamp attached to the event JSON
     *
     * @return String representing current timestamp
     */
    private static String currentTimestamp() {
        try {
            long currentTime = System.currentTimeMillis();
            Date date = new Date(currentTime);
            // Uses the device's default time zone and locale with a 24-hour clock and no zone
            // suffix; a new formatter per call means no SimpleDateFormat instance, which is not
            // thread-safe, is shared across threads.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return simpleDateFormat.format(date);
        } catch (Exception exception) {
            Log.d(LOG_TAG, "Exception " + exception.getMessage());
        }
        return "";
    }

    /**
     * Creates a hashmap from a query string.
     *
     * @return HashMap representing query parameter as a map.
     */
    static HashMap<String, String> parseQueryString(String query) {
        HashMap<String, String> params = new HashMap<>();
        // A null query yields an empty map rather than null.
        if (query != null) {
            // Tokens are split on '&' and then on '='. For example, "txnid=42&flag&amt=" gives
            // txnid→42, flag→"" and amt→"", because split drops the trailing empty piece. Values
            // are not URL-decoded, and a later duplicate key overwrites an earlier one.
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String[] pair;
                pair = st.nextToken().split("=");
                if (pair != null && pair.length > 0 && pair[0] != null) {
                    params.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
        }
        return params;
    }


    /**
     * Returns densityDpi as text, for example "480" on an xxhdpi screen; logDeviceAnalytics stores
     * it under the "resolution" key.
     */
    private static String getScreenDensity(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.densityDpi + "";
    }

    /**
     * Reads versionName of the host app's own package and returns "" if the package lookup fails.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, "Exception " + e.getMessage());
        }
        return "";
    }

    /**
     * Forwards the SDK's answer to the caller's callback. If shouldShow throws
     * PhonePeInitException, the callback is told false at once, so the caller still gets an
     * answer.
     */
    static void shouldShowPhonePe(final WeakReference<Activity> weakReference,
                                  final ShouldShowCallback callback) {
        try {
            com.phonepe.intent.sdk.api.PhonePe.shouldShow(new ShowPhonePeCallback() {
                @Override
                public void onResponse(boolean shouldShow) {
                    callback.onResponse(shouldShow);
                }
            });
        } catch (PhonePeInitException e) {
            callback.onResponse(false);
            Log.d(LOG_TAG, "PhonePeInitException " + e.getMessage());
        }
    }

    static void showProgressDialog(Activity activity, View view) {
        if (progressDialog == null)
            progressDialog = new PayUProgressDialog(activity, view);
        // Without a view, setPayUDialogSettings is applied to the dialog before it is shown.
        if (view == null)
            progressDialog.setPayUDialogSettings(activity);
        // Because the dialog is not cancelable, a back press does not close it, so a matching
        // dismissProgressDialog call is needed.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    static void dismissProgressDialog(Activity activity) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Skips dismiss while the activity is finishing or destroyed, since its window may
            // already be gone. The shared reference is still cleared in every case, so the next
            // show builds a fresh dialog.
            if (!activity.isFinishing() && !activity.isDestroyed())
                progressDialog.dismiss();
        }
        progressDialog = null;
    }

    static void logDeviceAnalytics(String merchantKey,
                                   Activity activity,
                                   String postParams) {
        JSONObject deviceJson = new JSONObject();
        try {
            // txnid comes from the post string; if it is absent, get returns null and the field is
            // left out of the JSON.
            String txnId = PhonePeUtils.parseQueryString(postParams).get("txnid");
            deviceJson.put("txnid", txnId);
            deviceJson.put("merchant_key", merchantKey);
            deviceJson.put("os_version", Build.VERSION.SDK_INT + "");
            deviceJson.put("resolution", PhonePeUtils.getScreenDensity(activity));
            deviceJson.put("device_manufacturer", Build.MANUFACTURER);
            deviceJson.put("device_model", Build.MODEL);
            deviceJson.put("SDK_Name", "PHONEPE");

            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version))
                deviceJson.put("upi_sdk_version", PhonePe.upi_sdk_version);
            deviceJson.put("phonepe_sdk_version", "1.7.4");
            if (!TextUtils.isEmpty(PhonePe.cb_version_name))
                deviceJson.put("cb_version_name", PhonePe.cb_version_name);
            deviceJson.put("package_name", activity.getPackageName());

            // The factory's result is cast to PayUDeviceAnalytics; any failure here or above is
            // logged and the event is dropped.
            PayUDeviceAnalytics analytics = (PayUDeviceAnalytics)
                    new AnalyticsFactory(activity.getApplicationContext())
                            .getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS);
            analytics.log(deviceJson.toString());
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception " + e.getMessage());
        }
    }

    static void loadServiceUrls(Activity activity) {
        String webServiceUrl = "https://info.gateway.example";
        String postUrl = "https://secure.gateway.example";

        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            // Manifest meta-data entries payu_web_service_url and payu_post_url replace the
            // built-in base URLs. They must be bases without a path, because the suffixes below
            // are appended afterwards, so a base B becomes B + "/_payment".
            if (null != bundle) {
                webServiceUrl = bundle.getString("payu_web_service_url", webServiceUrl);
                postUrl = bundle.getString("payu_post_url", postUrl);
            }
            webServiceUrl += "/merchant/postservice.php?form=2";
            postUrl += "/_payment";

            // Both URLs reach the controller only after the lookup succeeds; on
            // NameNotFoundException neither setter runs and the controller keeps its earlier
            // values.
            PhonePeController.SINGLETON.setWebServiceUrl(webServiceUrl);
            PhonePeController.SINGLETON.setPostUrl(postUrl);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, "NameNotFoundException " + e.getMessage());
        }

    }

    static void showDialog(final Activity activity,
                           final DialogInterface.OnClickListener listener,
                           final String positiveButtonText,
                           final String negativeButtonText,
                           final String title, final String message) {
        // Nothing is shown without a listener. Each null text skips that part of the dialog, and
        // both buttons share the listener, which tells them apart by its which argument
        // (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
        if (listener != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.payu_network_dialog);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveButtonText != null) {
                dialog.setPositiveButton(positiveButtonText, listener);
            }
            if (negativeButtonText != null) {
                dialog.setNegativeButton(negativeButtonText, listener);
            }
            dialog.show();
        }
    }


    /**
     * Joins pairs as key=value& in HashMap order, so parameter order can differ from the input,
     * then cuts off the last '&'. Values are written as stored, without encoding.
     */
    private String buildQueryString(HashMap<String, String> queryParams) {
        StringBuilder queryString = new StringBuilder();
        for (String key : queryParams.keySet()) {
            queryString.append(key).append("=").append(queryParams.get(key)).append("&");
        }
        return queryString.substring(0, queryString.lastIndexOf("&"));
    }

    /**
     * Adds an entry describing this SDK to the sdk_platform JSON array of a form-encoded post
     * string. For "txnid=42" the result holds txnid=42 and
     * sdk_platform=[{"platform":"android","name":"phonepe","version":"1.7.4"}], in HashMap order.
     */
    public String appendSdkPlatform(String postParams) {
        HashMap<String, String> params = parseQueryString(postParams);
        JSONArray jarray = new JSONArray();
        String sdk_platform = "";
        if (params.containsKey("sdk_platform"))
            sdk_platform = params.get("sdk_platform");
        try {
            // An existing sdk_platform value is parsed as a JSON array, and the new entry is
            // appended after its items.
            if (!TextUtils.isEmpty(sdk_platform))
                jarray = new JSONArray(sdk_platform);
            JSONObject jo = new JSONObject();
            jo.put("platform", "android");
            jo.put("name", "phonepe");
            jo.put("version", "1.7.4");
            jarray.put(jo);
        } catch (JSONException e) {
            // If the existing value is not a JSON array, the parameters are rebuilt without adding
            // the entry.
            return buildQueryString(params);
        }

        params.put("sdk_platform", jarray.toString());

        return buildQueryString(params);
    }


    /**
     * Writes postData as the form body and returns the open connection, so the caller reads the
     * response and disconnects. Any failure, including a non-HTTPS URL whose cast fails, returns
     * null, with a disconnect first if a connection was already opened.
     */
    public HttpsURLConnection openPostConnection(String endPoint,
                                                 String postData,
                                                 int timeout,
                                                 String cookies) {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(endPoint);

            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");

            // A timeout of -1 leaves the platform's default connect timeout in place; the read
            // timeout is not set here.
            if (timeout != -1)
                connection.setConnectTimeout(timeout);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Content-Length counts the bytes from getBytes() in the platform default charset, the
            // same bytes written below, so the header matches the body.
            if (postData != null)
                connection.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));

            if (cookies != null)
                connection.setRequestProperty("Cookie", cookies);

            // setDoOutput has to come before getOutputStream, which starts sending the request.
            connection.setDoOutput(true);
            if (postData != null) {
                byte[] bytes = postData.getBytes();
                connection.getOutputStream().write(bytes);
            }
            return connection;
        } catch (Exception exception) {
            Log.d(LOG_TAG, "Exception " + exception.getMessage());
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * Returns the CookieManager cookies for url as one Cookie header value, or "" when there are
     * none.
     */
    public String getCookies(Context context, String url) {
        String cookie = "";
        String[] eachCookie;
        CookieManager manager;
        try {
            manager = CookieManager.getInstance();
            String cookies = manager.getCookie(url);
            if (cookies != null) {
                // For example, "a=1; b=x=y; tok" splits into "a=1", " b=x=y" and " tok", whose
                // leading spaces are kept, giving "a=1; b=x=y; tok;" before the last ';' is
                // trimmed.
                for (String s : cookies.split(";")) {
                    eachCookie = s.split("=", 2);
                    // A cookie with no "=" is kept as it is. Text after a second "=" stays in the
                    // value.
                    cookie = cookie + (eachCookie.length > 1 ? eachCookie[0] + "=" + eachCookie[1] : s) + ";";
                }
            }

            if (cookie.length() > 0) {
                cookie = cookie.substring(0, cookie.length() - 1);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception " + e.getMessage());
        }
        return cookie;
    }
}
