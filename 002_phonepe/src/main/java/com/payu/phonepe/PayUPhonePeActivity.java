/*
 * Hosts one PhonePe payment in one of two modes chosen by the "payment_type" extra: 1 hands a
 * prepared TransactionRequest to the PhonePe SDK and waits in onActivityResult, while any other
 * value posts the post data into the embedded WebView at the controller's post URL. onCreate reads
 * the extras into fields that the later steps share: paymentRequest, postData, and the transaction
 * id and merchant key taken from postData. In intent mode the app's result is turned into a
 * "status=..." body and posted to the request's return URL, and the JSON reply decides whether the
 * shared callback hears success or failure before the activity finishes. Back presses, teardown
 * and analytics events all report through the callback held by PhonePeController.
 */
package com.payu.phonepe;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.phonepe.javascript.PhonePeJsBridge;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.phonepe.intent.sdk.api.PhonePeInitException;
import com.phonepe.intent.sdk.api.TransactionRequest;
import com.phonepe.intent.sdk.api.TransactionRequestBuilder;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUPhonePeActivity extends Activity implements PayuNetworkAsyncTaskInterface {

    /**
     * Key of the extra in the PhonePe app's result bundle whose value buildStatusResult forwards
     * as the status.
     */
    private final String statusKey = "STATUS";
    /**
     * Set only from the "paymentRequest" extra, so it stays null when the launching intent has
     * none, as in the collect launch from PhonePePaymentHandler; intent-mode steps read it.
     */
    private PaymentRequest paymentRequest;
    /**
     * Callback headers for the transaction request; stays null when the request has no callback
     * URL.
     */
    private Map<String, String> headers;
    /**
     * Set in verifyPaymentResult and read again when the verification reply arrives, to dismiss
     * the same progress dialog.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Used both to launch the PhonePe transaction and to match its result in onActivityResult.
     */
    private int requestCode = 1001;
    private String transactionId;
    private String merchantKey;
    private PayUAnalytics analytics;
    private WebView webView;
    private String postData;
    /**
     * True once postToWebView has made the WebView visible; onBackPressed uses it to choose
     * between a confirmation dialog and an immediate failure.
     */
    private boolean webViewShown;
    /**
     * 1 selects the app intent flow in onCreate; any other value, including the default 0, selects
     * the WebView collect flow.
     */
    private int paymentType;

    /**
     * Must run before setContentView so the theme applies to the inflated layout; only type 2 gets
     * the opaque theme, and a missing extra leaves the theme unchanged.
     */
    private void applyOpaqueThemeIfRequested() {
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("payment_type") != null) {
            int paymentTypeCode = getIntent().getExtras().getInt("payment_type");
            if (paymentTypeCode == 2) {
                setTheme(R.style.phonepe_opaque_screen);
            }
        }
    }

    /**
     * Configures the WebView, shows the progress dialog (dismissed when a page finishes), logs the
     * option, then posts postData; if the post URL or postData is null nothing is loaded.
     */
    private void startCollectPayment() {
        PhonePeLogger.log("oncreate class name:" + getClass().getCanonicalName());
        setupWebView();
        PhonePeUtils.showProgressDialog(PayUPhonePeActivity.this, PhonePeController.SINGLETON.getDialogView());
        PhonePeLogger.log("Postdata:-------------> " + postData);
        analytics.log(PhonePeUtils.createEventPayload(getApplicationContext(), "payment_option",
                "phonepe_collect", merchantKey, transactionId));
        if (PhonePeController.SINGLETON.getPostUrl() != null && postData != null) {
            postToWebView(PhonePeController.SINGLETON.getPostUrl(), postData);
        }
    }

    private void startIntentPayment() {
        webViewShown = false;
        // Headers are built only when a callback URL is present; otherwise the null field is
        // passed to the builder.
        if (!TextUtils.isEmpty(paymentRequest.getCallbackUrl())) {
            headers = new HashMap<>();
            headers.put("X-CALLBACK-URL", paymentRequest.getCallbackUrl());
            headers.put("X-CALLBACK-MODE", "POST");
        }

        // Uses the server-provided checksum and encoded data for the /v3/debit endpoint; the raw
        // HashMap cast matches the HashMap built above.
        TransactionRequest request = new TransactionRequestBuilder().setChecksum(paymentRequest.getChecksum()).setData(paymentRequest.getEncodedData()).setUrl("/v3/debit").setHeaders((HashMap) headers).build();
        try {
            analytics.log(PhonePeUtils.createEventPayload(this, "payment_option",
                    "phonepe_intent", merchantKey, transactionId));
            startActivityForResult(com.phonepe.intent.sdk.api.PhonePe.getTransactionIntent(request), requestCode);
        } catch (PhonePeInitException e) {
            analytics.log(PhonePeUtils.createEventPayload(this, "exception_phone_pe",
                    e.getMessage(), merchantKey, transactionId));
            verifyPaymentResult(Activity.RESULT_CANCELED, null);
            e.printStackTrace();
        }
    }

    /**
     * Must run before either flow starts, since both log with the merchant key and transaction id
     * read here from the map PhonePeUtils.parseQuery builds from postData.
     */
    private void readIntentExtras() {
        paymentRequest = (PaymentRequest) getIntent().getSerializableExtra("paymentRequest");
        postData = getIntent().getStringExtra("postdata");
        paymentType = getIntent().getIntExtra("payment_type", 0);
        transactionId = PhonePeUtils.parseQuery(postData).get("txnid");
        merchantKey = PhonePeUtils.parseQuery(postData).get("key");
    }

    /**
     * Marks the WebView as shown before loading, so every later back press asks for confirmation;
     * the body is postData encoded with the platform default charset.
     */
    private void postToWebView(String postUrl, String postData) {
        if (webView != null) {
            webViewShown = true;
            webView.setVisibility(View.VISIBLE);
            if (postUrl != null && postData != null) {
                webView.postUrl(postUrl, postData.getBytes());
            }
        }
    }


    /**
     * Clears web storage and, from API 21, all cookies so a collect session starts without earlier
     * state, then exposes PhonePeJsBridge to page scripts as "PayU"; the view stays hidden until
     * postToWebView shows it.
     */
    private void setupWebView() {

        if (webView != null) {
            WebStorage.getInstance().deleteAllData();
            CookieManager cookieManager = CookieManager.getInstance();
            // removeAllCookies exists only from API 21, so older devices keep their cookies.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.removeAllCookies(null);
            }
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new PhonePeJsBridge(this, analytics), "PayU");
            webView.setVisibility(View.GONE);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Each finished page load dismisses the progress dialog shown by
                    // startCollectPayment.
                    PhonePeUtils.dismissProgressDialog(PayUPhonePeActivity.this);

                }
            });
        }
    }


    // Sending response to server for verification
    private void verifyPaymentResult(int resultCode, Intent data) {
        // The reply comes back through onPayuNetworkAsyncTaskResponse tagged "verify_payment",
        // which then hands it to handleVerificationResponse.
        PayUNetworkAsyncTaskData payuAsyncTaskData = new PayUNetworkAsyncTaskData();
        payuAsyncTaskData.setUrl(paymentRequest.getReturnUrl());
        payuAsyncTaskData.setPostData(buildStatusResult(resultCode, data));
        payuAsyncTaskData.setHttpMethod("POST");
        activityRef = new WeakReference<>(this);
        PhonePeUtils.showProgressDialog(activityRef.get(), PhonePeController.SINGLETON.getDialogView());
        PayUNetworkAsyncTask networkAsyncTask = new PayUNetworkAsyncTask(this, "verify_payment");
        networkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payuAsyncTaskData);
    }

    /**
     * A cancelled result or a missing STATUS extra gives "status=CANCELLED"; otherwise the app's
     * value is used, e.g. STATUS "SUCCESS" gives "status=SUCCESS".
     */
    private String buildStatusResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED)
            return "status=" + "CANCELLED";
        else {
            Bundle bundle;
            if (data != null && data.getExtras() != null && (bundle = data.getExtras()) != null && bundle.getString(statusKey) != null) {
                return "status=" + bundle.getString(statusKey);
            }
        }

        return "status=" + "CANCELLED";
    }


    /**
     * Only a status equal to "failure" in any letter case, which parseStatus also returns for a
     * missing field or unparsable reply, reports failure; any other value, e.g. "pending", reports
     * success, and the activity finishes either way.
     */
    private void handleVerificationResponse(String payUAsyncTaskResponse) {
        String status = parseStatus(payUAsyncTaskResponse);
        String unmappedStatus = parseUnmappedStatus(payUAsyncTaskResponse);
        analytics.log(PhonePeUtils.createEventPayload(this, "trxn_status_phonepe_sdk",
                unmappedStatus, merchantKey, transactionId));

        if (status.equalsIgnoreCase("failure")) {
            PhonePeController.SINGLETON.getCallback().onPaymentOptionFailure(payUAsyncTaskResponse, null);
        } else
            PhonePeController.SINGLETON.getCallback().onPaymentOptionSuccess(payUAsyncTaskResponse, null);
        finish();
    }


    /**
     * Positive notifies the server of the back click, tells the callback and finishes; negative
     * only dismisses the dialog, so the WebView session continues.
     */
    private void showBackConfirmation() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        postBackClickToPaytxn();
                        PhonePeController.SINGLETON.getCallback().onBackApprove();
                        analytics.log(PhonePeUtils.createEventPayload(getApplicationContext(),
                                "PHONEPE_payment_app_response",
                                "cancel_back_button", merchantKey, transactionId));
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        PhonePeController.SINGLETON.getCallback().onBackDismiss();
                        dialog.dismiss();
                        break;
                }
            }
        };
        PhonePeUtils.showAlertDialog(PayUPhonePeActivity.this, dialogClickListener,
                this.getString(R.string.payu_gpay_ok), this.getString(R.string.payu_gpay_cancel),
                null, this.getString(R.string.payu_gpay_do_you_really_want_to_cancel_the_transaction));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before the layout below is inflated.
        applyOpaqueThemeIfRequested();
        setContentView(R.layout.activity_phonepe_response);
        webView = findViewById(R.id.wvCollect);
        // Analytics must exist before either flow starts, since both log events right away.
        analytics = (PayUAnalytics) new AnalyticsFactory(this).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);

        readIntentExtras();
        if (paymentType == 1) {
            startIntentPayment();
        } else {
            startCollectPayment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored; OK, cancelled and any other result code all
        // go on to server verification, where buildStatusResult picks the status.
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {

                analytics.log(PhonePeUtils.createEventPayload(this, "phonepe_payment_app_response",
                        "result_ok", merchantKey, transactionId));

            } else if (resultCode == Activity.RESULT_CANCELED) {

                analytics.log(PhonePeUtils.createEventPayload(this, "phonepe_payment_app_response",
                        "result_cancelled", merchantKey, transactionId));
            }

            // Send request to PayU server
            verifyPaymentResult(resultCode, data);

        }
    }

    /**
     * Returns the "status" field of the response, or "failure" if it is missing or unparsable.
     */
    public String parseStatus(String payUAsyncTaskResponse) {
        try {
            JSONObject jsonObject = new JSONObject(payUAsyncTaskResponse);
            if (jsonObject.has("status")) {
                return jsonObject.getString("status");
            } else {
                return "failure";
            }
        } catch (JSONException e) {
            return "failure";
        }
    }

    /**
     * Returns the "unmappedstatus" field of the response, or "failure" if it is missing or unparsable.
     */
    public String parseUnmappedStatus(String payUAsyncTaskResponse) {
        try {
            JSONObject jsonObject = new JSONObject(payUAsyncTaskResponse);
            if (jsonObject.has("unmappedstatus")) {
                return jsonObject.getString("unmappedstatus");
            } else {
                return "failure";
            }
        } catch (JSONException e) {
            return "failure";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the request disabled user caching, the PhonePe session is logged out on teardown;
        // an uninitialised SDK is only printed.
        if (paymentRequest != null)
            if (!paymentRequest.isUserCacheEnabled()) {
                try {
                    com.phonepe.intent.sdk.api.PhonePe.logout();
                } catch (PhonePeInitException e) {
                    e.printStackTrace();

                }
            }
        // Termination is reported on every destroy, whether the payment succeeded, failed or was
        // backed out of.
        PhonePeController.SINGLETON.getCallback().onPaymentTerminate();
    }


    @Override
    public void onPayuNetworkAsyncTaskResponse(String payUAsyncTaskResponse, String webServiceType) {
        // Only the verification reply is handled here; other service tags are ignored.
        if ("verify_payment".equals(webServiceType)) {
            PhonePeUtils.dismissProgressDialog(activityRef.get());
            handleVerificationResponse(payUAsyncTaskResponse);
        }
    }


    @Override
    public void onBackPressed() {
        // Before the WebView is shown, as in the intent flow, back reports failure at once without
        // asking.
        if (webViewShown) {
            showBackConfirmation();
        } else {
            PhonePeController.SINGLETON.getCallback().onPaymentOptionFailure(null, null);
            finish();
        }
    }


    /**
     * Posts to the paytxn endpoint on a new thread with cookies from PhonePeUtils.getCookies, only
     * logging whether the reply was HTTP 200 and printing any exception; callers do not wait, so
     * finish() runs straight away.
     */
    protected void postBackClickToPaytxn() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection urlConnection = new PhonePeUtils().openPostConnection("https://secure.payments.example/paytxn", null, -1, new PhonePeUtils().getCookies(getApplicationContext(), "https://secure.payments.example"));
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        PhonePeLogger.log("BackButtonClick - UnSuccessful post to Paytxn");
                    } else {
                        PhonePeLogger.log("BackButtonClick - Successful post to Paytxn");
                    }
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
}
