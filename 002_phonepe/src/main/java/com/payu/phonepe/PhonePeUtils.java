/*
 * Static helpers for the PhonePe payment flow. They build analytics JSON payloads, parse and
 * rebuild form-encoded post data, read manifest-configured endpoints into
 * PhonePeController.SINGLETON, ask the PhonePe SDK whether it can be shown, manage one shared
 * progress dialog, and open HTTPS POST connections carrying WebView cookies. parseQuery feeds both
 * logDeviceAnalytics and addSdkPlatform, and addSdkPlatform writes its result back out through
 * buildQueryString. The progress dialog lives in a static field that showProgressDialog fills and
 * dismissProgressDialog clears. Most helpers log exceptions and return a fallback such as "{}",
 * "", null or false instead of throwing.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonePeUtils {
    private static final String TAG = "e";
    private static PayUProgressDialog progressDialog;

    /**
     * Builds the JSON string for one analytics event. eventValue is URL-encoded as UTF-8, and the
     * package name, local timestamp, app version and SDK versions are attached. A null txnid or
     * merchantKey leaves that key out, because org.json's put removes a key given null. Any
     * exception returns "{}"; for example, a null eventValue makes URLEncoder throw.
     */
    public static String createEventPayload(Context context, String eventKey, String eventValue, String merchantKey, String txnid) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put("txnid", txnid);
            eventObject.put("merchant_key", merchantKey);
            eventObject.put("event_key", eventKey);
            eventObject.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));
            eventObject.put("package_name", context.getPackageName());
            eventObject.put("ts", getTimestamp());
            eventObject.put("application_version", getAppVersion(context));
            // upi_sdk_version and cb_version_name come from static fields on PhonePe and are
            // omitted when null or empty.
            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version))
                eventObject.put("upi_sdk_version", PhonePe.upi_sdk_version);
            eventObject.put("phonepe_sdk_version", "1.8.7");
            if (!TextUtils.isEmpty(PhonePe.cb_version_name))
                eventObject.put("cb_version_name", PhonePe.cb_version_name);
            return eventObject.toString();
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.getMessage());
        }
        return "{}";
    }
    /**
     * Formats the current time as 24-hour yyyy-MM-dd HH:mm:ss in the device's default time zone,
     * and returns "" if formatting fails.
     */
    private static String getTimestamp() {
        String date = "";
        try {
            Date dateObj = new Date(System.currentTimeMillis());
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateObj);
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.getMessage());
        }
        return date;
    }
    /**
     * Splits on '&' and then on '='. StringTokenizer skips empty tokens, a token with no value
     * maps to "", and a repeated key keeps its last value. Example: "a=1&&b&a=3" gives {a=3,
     * b=""}. A null query gives an empty map.
     */
    static HashMap<String, String> parseQuery(String query) {
        HashMap<String, String> queryMap = new HashMap<>();
        if (query != null) {
            StringTokenizer stringTokenizer = new StringTokenizer(query, "&");
            while (stringTokenizer.hasMoreTokens()) {
                String[] keyValue = stringTokenizer.nextToken().split("=");
                if (keyValue != null && keyValue.length > 0 && keyValue[0] != null) {
                    queryMap.put(keyValue[0], (keyValue.length > 1) ? keyValue[1] : "");
                }
            }
        }
        return queryMap;
    }

    /**
     * Returns densityDpi as text, e.g. "440"; logDeviceAnalytics sends it as "resolution".
     */
    private static String getScreenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);
        return metrics.densityDpi + "";
    }

    /**
     * Returns the host app's versionName, or "" when the package lookup fails.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Exception " + e.getMessage());
        }
        return "";
    }


    /**
     * Passes the PhonePe SDK's shouldShow answer straight to callback. If the SDK throws
     * PhonePeInitException, callback gets false at once instead.
     */
    static void checkPhonePeAvailable(final WeakReference<Activity> activityWeakReference, final ShouldShowCallback callback) {
        try {
            com.phonepe.intent.sdk.api.PhonePe.shouldShow(new ShowPhonePeCallback() {
                @Override
                public void onResponse(boolean response) {
                    callback.onResponse(response);
                }
            });
        } catch (PhonePeInitException e) {
            callback.onResponse(false);
            Log.d(TAG, "PhonePeInitException " + e.getMessage());
        }
    }

    /**
     * One static dialog is shared across calls. It is created on the first show and reused until
     * dismissProgressDialog clears it, so overrideView only takes effect when the dialog is
     * created. PayU's default settings are applied only when there is no override view.
     */
    static void showProgressDialog(Activity activity, View overrideView) {
        if (progressDialog == null) {
            progressDialog = new PayUProgressDialog(activity, overrideView);
        }
        if (overrideView == null) progressDialog.setPayUDialogSettings(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismisses only while the dialog is showing and the activity is neither finishing nor
     * destroyed. The reference is cleared in every case, so the next show builds a fresh dialog
     * for the current activity.
     */
    static void dismissProgressDialog(Activity activity) {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Sends one device analytics record. txnid is read from the form-encoded postData and is left
     * out when absent, because put removes a key given null. Any failure, including the cast of
     * the analytics class, is logged and swallowed.
     */
    static void logDeviceAnalytics(String merchantKey, Activity activity, String postData) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put("txnid", PhonePeUtils.parseQuery(postData).get("txnid"));
            eventObject.put("merchant_key", merchantKey);
            eventObject.put("os_version", Build.VERSION.SDK_INT + "");
            eventObject.put("resolution", PhonePeUtils.getScreenDensity(activity));
            eventObject.put("device_manufacturer", Build.MANUFACTURER);
            eventObject.put("device_model", Build.MODEL);
            eventObject.put("SDK_Name", "PHONEPE");
            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version))
                eventObject.put("upi_sdk_version", PhonePe.upi_sdk_version);
            eventObject.put("phonepe_sdk_version", "1.8.7");
            if (!TextUtils.isEmpty(PhonePe.cb_version_name))
                eventObject.put("cb_version_name", PhonePe.cb_version_name);
            eventObject.put("package_name", activity.getPackageName());
            AnalyticsFactory analyticsFactory = new AnalyticsFactory(activity.getApplicationContext());
            PayUDeviceAnalytics deviceAnalytics = (PayUDeviceAnalytics) analyticsFactory.getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS);
            deviceAnalytics.log(eventObject.toString());
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Reads base URLs from manifest meta-data, falling back to defaults when the bundle or a key
     * is missing. A base B becomes B + "/merchant/postservice.php?form=2" for web services and B +
     * "/_payment" for posting. If the application info lookup fails, neither controller URL is
     * set.
     */
    static void configureUrls(Activity activity) {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
            String endPoint = bundle.getString("payu_web_service_url", "https://info.payu.in");
            String webServiceUrl = endPoint + "/merchant/postservice.php?form=2";
            endPoint = bundle.getString("payu_post_url", "https://secure.payu.in");
            endPoint = endPoint + "/_payment";
            PhonePeController.SINGLETON.setWebServiceUrl(webServiceUrl);
            PhonePeController.SINGLETON.setPostUrl(endPoint);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "NameNotFoundException " + e.getMessage());
        }
    }

    /**
     * Shows nothing when the listener is null. Both buttons share the one listener, which tells
     * them apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). A null title, message
     * or label leaves that part out.
     */
    static void showAlertDialog(Activity activity, DialogInterface.OnClickListener onAlertDialogListener, String positive, String negative, String title, String message) {
        if (onAlertDialogListener != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.payu_network_dialog);
            if (title != null)
                alertDialog.setTitle(title);
            if (message != null)
                alertDialog.setMessage(message);
            if (positive != null)
                alertDialog.setPositiveButton(positive, onAlertDialogListener);
            if (negative != null)
                alertDialog.setNegativeButton(negative, onAlertDialogListener);
            alertDialog.show();
        }
    }

    /**
     * Joins entries as key=value with '&' in HashMap iteration order, which is unspecified, then
     * cuts the final '&'. Values are appended exactly as stored in the map.
     */
    private String buildQueryString(HashMap<String, String> map) {
        StringBuilder queryString = new StringBuilder();
        Iterator<String> i = map.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();
            queryString.append(key + "=" + map.get(key) + "&");
        }
        return queryString.toString().substring(0, queryString.lastIndexOf("&"));
    }

    /**
     * Appends {"platform":"android","name":"phonepe","version":"1.8.7"} to the sdk_platform JSON
     * array in the post data, creating the array when the key is absent or empty. Example:
     * "txnid=7" becomes txnid=7 and sdk_platform=[{...}] in map order. If the existing value is
     * not a JSON array, the post is rebuilt without the new entry.
     */
    public String addSdkPlatform(String post) {
        HashMap<String, String> map = parseQuery(post);
        String sdkPlatform = "";
        if (map.containsKey("sdk_platform")) {
            sdkPlatform = map.get("sdk_platform");
        }
        JSONArray jsonArray;
        try {
            if (!TextUtils.isEmpty(sdkPlatform)) {
                jsonArray = new JSONArray(sdkPlatform);
            } else {
                jsonArray = new JSONArray();
            }
            JSONObject jsonObjectCurrent = new JSONObject();
            jsonObjectCurrent.put("platform", "android");
            jsonObjectCurrent.put("name", "phonepe");
            jsonObjectCurrent.put("version", "1.8.7");
            jsonArray.put(jsonObjectCurrent);
        } catch (JSONException e) {
            return buildQueryString(map);
        }
        map.put("sdk_platform", jsonArray.toString());
        return buildQueryString(map);
    }

    /**
     * A timeout of -1 keeps the default connect timeout. Content-Length counts the bytes written.
     * Returns null on any failure; the output stream is left open for the caller.
     */
    public HttpsURLConnection openPostConnection(String paymentEndPoint, String queryString, int socketTimeOut, String cookiesList) {
        try {
            URL url = new URL(paymentEndPoint);
            // The cast requires an https URL. An http endpoint throws ClassCastException, which is
            // caught below and gives null.
            HttpsURLConnection cnx = (HttpsURLConnection) url.openConnection();
            cnx.setRequestMethod("POST");
            if (socketTimeOut != -1) {
                cnx.setConnectTimeout(socketTimeOut);
            }
            cnx.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (queryString != null) {
                cnx.setRequestProperty("Content-Length", String.valueOf(queryString.getBytes().length));
            }
            if (cookiesList != null) {
                cnx.setRequestProperty("Cookie", cookiesList);
            }
            // Must be set before getOutputStream so a request body can be written; getOutputStream
            // also opens the connection.
            cnx.setDoOutput(true);
            // Send data
            if (queryString != null) {
                byte[] bytes = queryString.getBytes();
                OutputStream out = cnx.getOutputStream();
                out.write(bytes);
            }
            return cnx;
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e.getMessage());
        }
        return null;
    }

    /**
     * Rebuilds the cookie header as name=value pairs joined by ';'. A cookie with no '=' is passed
     * on as it is.
     */
    public String getCookies(final Context context, final String urlName) {
        final StringBuilder cookieHeader = new StringBuilder();
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // No cookies for the URL gives "". Pieces keep their leading space after the split on
            // ';', so "a=1; b=2" comes back as "a=1; b=2".
            String cookies = cookieManager.getCookie(urlName);
            if (cookies != null)
                for (String s : cookies.split(";")) {
                    String[] cookie = s.split("=", 2);
                    // Only the first '=' splits, so a value containing '=' or an empty value is
                    // kept whole.
                    cookieHeader.append((cookie.length > 1 ? cookie[0].concat("=").concat(cookie[1]) : s).concat(";"));
                }
            if (cookieHeader.length() > 0)
                cookieHeader.setLength(cookieHeader.length() - 1);      //removing trailing ';'
        } catch (final Exception e) {
            Log.d(TAG, "Exception " + e.getMessage());
        }
        return cookieHeader.toString();
    }
}
