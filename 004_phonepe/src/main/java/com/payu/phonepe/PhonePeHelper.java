/*
 * Supplies static helpers for the PhonePe payment flow: it builds analytics JSON events tagged
 * with host app, device and SDK version details, shows and dismisses one shared progress dialog,
 * shows alert dialogs, and copies gateway URLs from manifest meta-data into
 * PhonePeController.SINGLETON. The instance methods prepare and send a form POST. addSdkPlatform
 * rewrites the parameter string through parseQueryString and buildQueryString, getCookies collects
 * WebView cookies for a URL, and openPostConnection sends both over HTTPS. The progress dialog is
 * the only shared state: showProgressDialog creates it and dismissProgressDialog clears it.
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
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.payu.payuanalytics.analytics.PayUDeviceAnalytics;
import com.payu.socketverification.widgets.PayUProgressDialog;
import com.payu.phonepe.callbacks.ShouldShowCallback;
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
 * Helper methods for analytics, dialogs, configuration and network requests
 */

public class PhonePeHelper {

    /**
     * One dialog is shared by every caller. showProgressDialog reuses it while it is non-null, and
     * only dismissProgressDialog sets it back to null.
     */
    private static PayUProgressDialog progressDialog;

    /**
     * Method to create analytics event json
     *
     * @param context
     * @param eventKey
     * @param eventValue
     * @param merchantKey
     * @param txnId
     * @return Event json, or "{}" on error
     */
    public static String buildEventJson(Context context, String eventKey, String eventValue,
                                        String merchantKey, String txnId) {
        // Any exception, for instance URLEncoder failing on a null eventValue, falls through to
        // the "{}" return, so callers always get a parseable JSON string.
        try {
            JSONObject object = new JSONObject();

            object.put("txnid", txnId);
            object.put("merchant_key", merchantKey);
            object.put("event_key", eventKey);
            // The value is URL-encoded as UTF-8, so "failure transaction" is stored as
            // "failure+transaction".
            object.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));

            object.put("package_name", context.getPackageName());
            object.put("ts", currentTimestamp());
            object.put("application_version", getAppVersionName(context));

            // Optional version fields are added only when set and non-empty, so the key is absent
            // rather than present with an empty value.
            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version)) {
                object.put("upi_sdk_version", PhonePe.upi_sdk_version);
            }

            object.put("phonepe_sdk_version", "1.5.5-alpha");

            if (!TextUtils.isEmpty(PhonePe.cb_version_name)) {
                object.put("cb_version_name", PhonePe.cb_version_name);
            }


            return object.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /*
    * Method to get current timestamp in format : yyyy-MM-dd HH:mm:ss
    * */
    private static String currentTimestamp() {
        String ts = "";
        try {
            Date date = new Date(System.currentTimeMillis());
            // The timestamp uses the device's default locale and time zone, and "" is returned if
            // formatting throws.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ts = format.format(date);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ts;
    }

    /**
     * Method to parse a query string into a map
     *
     * @param url
     * @return Map of parameter names to values
     */
    static HashMap<String, String> parseQueryString(String url) {
        // Splits on "&" and then on "=", so "txnid=abc&flag" gives {txnid=abc, flag=""}. Only the
        // text between the first and second "=" is kept as the value, values are not URL-decoded,
        // a repeated key keeps its last value, and a null url yields an empty map.
        HashMap<String, String> queryMap = new HashMap<String, String>();
        if (url != null) {
            StringTokenizer tokenizer = new StringTokenizer(url, "&");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                String[] pair = token.split("=");
                if (pair != null && pair.length > 0 && pair[0] != null) {
                    String value = "";
                    if (pair.length > 1) {
                        value = pair[1];
                    }
                    queryMap.put(pair[0], value);
                }
            }
        }
        return queryMap;
    }

    /**
     * Method to get device screen's pixel density
     *
     * @param activity
     * @return Pixel density in dpi
     */
    private static String getScreenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // densityDpi is returned as text, so a density of 480 becomes "480".
        return metrics.densityDpi + "";
    }

    /**
     * Method to get application host application version
     *
     * @param context
     * @return Host Application version
     */
    private static String getAppVersionName(Context context) {
        // The result stays "" when the package lookup fails; versionName itself may also be null.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Method to check PhonePe availability
     *
     * @param activity
     * @param callback
     */
    static void checkPhonePeAvailable(final WeakReference<Activity> activity, final ShouldShowCallback callback) {
        // The callback fires with PhonePe's own shouldShow answer, or at once with false when the
        // PhonePe SDK throws PhonePeInitException, so the caller hears back in either case.
        try {
            com.phonepe.intent.sdk.api.PhonePe.shouldShow(new ShowPhonePeCallback() {
                @Override
                public void onResponse(boolean responseFromPhonePe) {
                    callback.onResponse(responseFromPhonePe);
                }
            });
        } catch (PhonePeInitException e) {
            callback.onResponse(false);
            e.printStackTrace();
        }
    }

    /**
     * Method to show progress dialog
     *
     * @param activity
     * @param brandView
     */
    public static void showProgressDialog(Activity activity, View brandView) {
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        // Nothing is shown for a null, finishing or destroyed activity, because attaching a window
        // to it would fail.
        if ((weakReference.get() != null) && !(weakReference.get().isFinishing()) && !(weakReference.get().isDestroyed())) {
            // An existing dialog is reused as it is, so brandView only shapes the dialog when the
            // dialog is first created.
            if (progressDialog == null) {
                progressDialog = new PayUProgressDialog(weakReference.get(), brandView);
            }
            // No brand view given: apply the default dialog settings
            if (brandView == null) {
                progressDialog.setPayUDialogSettings(weakReference.get());
            }
            // The dialog is non-cancelable, so the user can't dismiss it with back while work is
            // in progress.
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                if (e.getMessage() != null) {
                    PhonePeLogger.log("Caught Exception " + e.getMessage());
                }
            }
        }
    }

    /**
     * To dismiss the show progress dialog
     *
     * @param activity
     */
    static void dismissProgressDialog(Activity activity) {
        // The activity is only dereferenced when a dialog exists and is showing, so null is
        // accepted when there is nothing to dismiss.
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            progressDialog.dismiss();
        }
        // Cleared unconditionally so the next showProgressDialog builds a fresh dialog for the
        // activity it is given.
        progressDialog = null;
    }

    /**
     * To log device information
     *
     * @param merchantKey
     * @param activity
     * @param postData
     */
    static void logDeviceInfo(String merchantKey, Activity activity, String postData) {
        JSONObject jsonObject = new JSONObject();
        try {
            // postData is parsed as a query string only to read txnid; a missing txnid gives null,
            // which leaves that key out of the JSON.
            HashMap<String, String> map = PhonePeHelper.parseQueryString(postData);
            jsonObject.put("txnid", map.get("txnid"));
            jsonObject.put("merchant_key", merchantKey);

            jsonObject.put("os_version", Build.VERSION.SDK_INT + "");
            // resolution carries the screen density in dpi, not the pixel dimensions.
            jsonObject.put("resolution", PhonePeHelper.getScreenDensity(activity));
            jsonObject.put("device_manufacturer", Build.MANUFACTURER);
            jsonObject.put("device_model", Build.MODEL);
            jsonObject.put("SDK_Name", "PHONEPE");
            if (!TextUtils.isEmpty(PhonePe.upi_sdk_version)) {
                jsonObject.put("upi_sdk_version", PhonePe.upi_sdk_version);
            }

            jsonObject.put("phonepe_sdk_version", "1.5.5-alpha");

            if (!TextUtils.isEmpty(PhonePe.cb_version_name)) {
                jsonObject.put("cb_version_name", PhonePe.cb_version_name);
            }

            jsonObject.put("package_name", activity.getPackageName());

            // Events go to a PayUDeviceAnalytics instance named "cb_local_cache_device", and any
            // failure here or above is swallowed.
            PayUDeviceAnalytics analytics = new PayUDeviceAnalytics(activity.getApplicationContext(), "cb_local_cache_device");
            analytics.log(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To configure urls from manifest
     *
     * @param activity
     */
    static void configureUrls(Activity activity) {
        try {
            // The meta-data keys payu_web_service_url and payu_post_url override the built-in base
            // URLs.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;

            String webServiceUrl = bundle.getString("payu_web_service_url", "https://info.gateway.example");
            // For a base B, the web service URL becomes B + "/merchant/postservice.php?form=2" and
            // the post URL becomes B + "/_payment".
            String payuWebServiceBaseUrl = webServiceUrl + "/merchant/postservice.php?form=2";

            String postServiceUrl = bundle.getString("payu_post_url", "https://secure.gateway.example");
            postServiceUrl += "/_payment";

            // Results are stored in the PhonePeController singleton. On NameNotFoundException neither
            // setter runs and any earlier values remain.
            PhonePeController.SINGLETON.setWebServiceUrl(payuWebServiceBaseUrl);
            PhonePeController.SINGLETON.setPostUrl(postServiceUrl);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * To show alert dialog
     *
     * @param activity
     * @param listener
     * @param positiveTxt
     * @param negativeTxt
     * @param title
     * @param msg
     */
    static void showAlertDialog(Activity activity, DialogInterface.OnClickListener listener,
                                String positiveTxt, String negativeTxt,
                                String title, String msg) {
        // Without a listener no dialog is shown at all, since no button could report the user's
        // choice.
        if (listener != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.payu_network_dialog);
            if (title != null) {
                alertDialog.setTitle(title);
            }
            if (msg != null) {
                alertDialog.setMessage(msg);
            }
            // The same listener serves both buttons and tells them apart by its which argument,
            // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. A null text leaves that button
            // out.
            if (positiveTxt != null) {
                alertDialog.setPositiveButton(positiveTxt, listener);
            }
            if (negativeTxt != null) {
                alertDialog.setNegativeButton(negativeTxt, listener);
            }
            alertDialog.show();
        }
    }

    /**
     * Joins the entries as key=value pairs separated by "&" and strips the trailing "&". {a=1,
     * b=2} gives "a=1&b=2" or "b=2&a=1", because HashMap order is not insertion order. Values are
     * appended without encoding.
     */
    private String buildQueryString(HashMap<String, String> postParamsMap) {
        StringBuilder postData = new StringBuilder();
        for (String key : postParamsMap.keySet()) {
            postData.append(key);
            postData.append("=");
            postData.append(postParamsMap.get(key));
            postData.append("&");
        }
        return postData.toString().substring(0, postData.lastIndexOf("&"));
    }

    /**
     * Appends this SDK's platform entry to the sdk_platform parameter of the post params
     *
     * @param postParams
     * @return Updated post params
     */
    public String addSdkPlatform(String postParams) {
        String sdk_platform = "";

        // The params go through parseQueryString and back, so the returned string may order its
        // parameters differently and keeps only one value per key.
        HashMap<String, String> queryAsMap = parseQueryString(postParams);
        if (queryAsMap.containsKey("sdk_platform")) {
            sdk_platform = queryAsMap.get("sdk_platform");
        }
        JSONArray jsonArray;
        try {
            // An existing sdk_platform value must be a JSON array, and the new entry is appended
            // to it. For "key=k" no value exists, so the result gains
            // sdk_platform=[{"platform":"android","name":"phonepe","version":"1.5.5-alpha"}].
            if (!TextUtils.isEmpty(sdk_platform)) {
                jsonArray = new JSONArray(sdk_platform);
            } else {
                jsonArray = new JSONArray();
            }

            JSONObject sdkPlatformObject = new JSONObject();
            sdkPlatformObject.put("platform", "android");
            sdkPlatformObject.put("name", "phonepe");
            sdkPlatformObject.put("version", "1.5.5-alpha");
            jsonArray.put(sdkPlatformObject);

        } catch (JSONException e) {
            return buildQueryString(queryAsMap);
        }
        queryAsMap.put("sdk_platform", jsonArray.toString());
        return buildQueryString(queryAsMap);
    }


    public HttpsURLConnection openPostConnection(String url, String postParams, int timeoutConnection, String cookies) {
        try {

            URL connectingURL = new URL(url);
            // The cast requires an https URL. Any other scheme, like any other exception here,
            // ends in a null return.
            HttpsURLConnection connection = (HttpsURLConnection) connectingURL.openConnection();
            connection.setRequestMethod("POST");
            // Passing -1 keeps the platform's default connect timeout.
            if (timeoutConnection != -1) {
                connection.setConnectTimeout(timeoutConnection);
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (postParams != null) {
                connection.setRequestProperty("Content-Length", String.valueOf(postParams.getBytes().length));
            }

            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            connection.setDoOutput(true);
            // Opening the output stream connects, so the request is already under way when the
            // connection is returned. Reading the response is left to the caller.
            if (postParams != null) {
                byte[] outputBytes = postParams.getBytes();
                connection.getOutputStream().write(outputBytes);
            }
            return connection;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCookies(Context context, String postBackURL) {
        String cookies = "";
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Before Lollipop, CookieSyncManager has to sync so that cookies held in memory are
            // visible to getCookie.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);
                CookieSyncManager.getInstance().sync();
            }
            final String cookieData = cookieManager.getCookie(postBackURL);
            if (null != cookieData) {
                // "a=1; b=2" is rebuilt as "a=1; b=2;", keeping the leading space, and the final
                // ";" is then dropped. Text after a second "=" stays in the value, and a cookie
                // with no "=" is kept as it is.
                final String[] cookieList = cookieData.split(";");
                for (String cookie : cookieList) {
                    final String[] pair = cookie.split("=", 2);
                    cookies += (pair.length > 1 ? pair[0] + "=" + pair[1] : cookie) + ";";
                }
            }
            if (cookies.length() > 0) {
                cookies = cookies.substring(0, cookies.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns "" when the URL has no cookies.
        return cookies;
    }


}
