/*
 * Shows the MY.GAMES store payment page in a WebView and reports the outcome to the app as one
 * broadcast. launchBilling packs the purchase parameters into a bundle, and onCreate turns that
 * bundle into a signed link through BillingUtils and loads it. The page reports payment results
 * through a JavaScript bridge, and the result is kept in fields that survive recreation. A guard
 * flag ensures that only one result broadcast is sent: either the invalid-params one or the one
 * sent in onDestroy when the activity finishes.
 */
package ru.pelraro.mrgservice.mygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.R;

public final class MyGamesBillingActivity extends AppCompatActivity implements BillingWebViewClient.OnBillingWebListener {

    private static final String TAG = "MyGamesBillingActivity";

    static final String EXTRA_PRODUCT_DATA = "product.data";

    static final String EXTRA_PRODUCT_ID = "product_id";
    static final String EXTRA_MARKET_URL = "market_url";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developer_payload";
    static final String EXTRA_MYGAMES_AUTH_TOKEN = "mygames_auth_token";
    static final String EXTRA_DEVICE_ID = "device_id";
    static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_LANGUAGE = "language";
    static final String EXTRA_APP_VERSION_NAME = "app_version_name";
    static final String EXTRA_APP_VERSION_CODE = "app_version_code";

    private static final String EXTRA_PURCHASE_DATA = "purchase_data";
    private static final String EXTRA_LAST_RESPONSE_CODE = "last_response_code";

    /**
     * All eleven values travel as one nested bundle under EXTRA_PRODUCT_DATA. The activity treats
     * a missing or empty nested bundle as a fatal start error.
     */
    static void launchBilling(@NonNull Context context, @NonNull PurchaseParams params) {
        Bundle extra = new Bundle(11);
        extra.putString(EXTRA_PRODUCT_ID, params.getProduct().getSku());
        extra.putString(EXTRA_MARKET_URL, params.getProduct().getMarketLink());
        extra.putString(EXTRA_APP_ID, params.getAppId());
        extra.putString(EXTRA_USER_ID, params.getUserId());
        extra.putString(EXTRA_DEVELOPER_PAYLOAD, params.getDeveloperPayload());
        extra.putString(EXTRA_MYGAMES_AUTH_TOKEN, params.getMyGamesAuthToken());
        extra.putString(EXTRA_DEVICE_ID, params.getDeviceId());
        extra.putString(EXTRA_COUNTRY, params.getCountry());
        extra.putString(EXTRA_LANGUAGE, params.getLanguage());
        extra.putString(EXTRA_APP_VERSION_NAME, params.getAppVersionName());
        extra.putString(EXTRA_APP_VERSION_CODE, params.getAppVersionCode());

        Intent intent = new Intent(context, MyGamesBillingActivity.class);
        intent.putExtra(EXTRA_PRODUCT_DATA, extra);
        context.startActivity(intent);
    }

    private WebView webView;
    private boolean hasResult;
    /**
     * -1 means no payment result has been received yet. hasResult is recomputed from this value
     * after recreation.
     */
    private int lastResponseCode = -1;
    /**
     * Set before any broadcast, so at most one result intent is sent per activity instance.
     */
    private boolean isResultSent;
    private Bundle extraData;
    private String purchaseData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mrgs_activty_my_games_billing);

        webView = findViewById(R.id.web_view);

        setUpToolbar();
        setUpWebView();

        // The link is built and loaded only on a fresh start. After recreation, only the saved
        // result state and extras are restored.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent == null) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }

            extraData = intent.getBundleExtra(EXTRA_PRODUCT_DATA);
            if (extraData == null || extraData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }

            final String data = BillingUtils.makeMarketLink(extraData);

            webView.loadUrl(data);
        } else {
            extraData = savedInstanceState.getBundle(EXTRA_PRODUCT_DATA);
            lastResponseCode = savedInstanceState.getInt(EXTRA_LAST_RESPONSE_CODE);
            purchaseData = savedInstanceState.getString(EXTRA_PURCHASE_DATA);
            hasResult = lastResponseCode != -1;
        }
    }

    private void setUpToolbar() {
        setTitle("MY.GAMES Store");
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setUpWebView() {
        // The page relies on cookies, JavaScript and DOM storage. The bridge registered below is
        // reachable from page scripts as the object "MRGSBilling".
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new BillingWebViewClient(this));
        webView.setWebChromeClient(new BillingWebChromeClient());
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

    }

    /**
     * Saves the extras and the last result so that a result received before a configuration change
     * is still reported when the activity later finishes.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBundle(EXTRA_PRODUCT_DATA, extraData);
        outState.putInt(EXTRA_LAST_RESPONSE_CODE, lastResponseCode);
        outState.putString(EXTRA_PURCHASE_DATA, purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isFinishing keeps a configuration-change destroy from sending a result. Only a real
        // close reports one.
        if (isFinishing()) {
            final Intent intent = newIntentResult();
            if (!isResultSent) {
                isResultSent = true;
                if (hasResult) {
                    intent.putExtra("response_code", lastResponseCode);
                    intent.putExtra("inapp_purchase_data", purchaseData);
                } else {
                    // With no result from the page, the broadcast carries code 1 and "Billing
                    // dialog closed."
                    intent.putExtra("response_code", 1);
                    intent.putExtra("response_message", "Billing dialog closed.");
                }

                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onInvalidParams() {
        // Sends code 6 and marks the result as sent before calling finish, so the onDestroy that
        // follows does not send a second broadcast.
        if (!isResultSent) {
            isResultSent = true;
            final Intent intent = newIntentResult();
            intent.putExtra("response_code", 6);
            intent.putExtra("response_message", "Invalid web params.");
            sendBroadcast(intent);
            finish();
        }
    }

    @NonNull
    private Intent newIntentResult() {
        final Intent intent = new Intent("ru.mrgservice.mygames.billing.PURCHASES_UPDATED");
        // Limits delivery of the broadcast to receivers in this app's own package.
        intent.setPackage(getApplicationContext().getPackageName());
        return intent;
    }

    /**
     * Called from page JavaScript. Methods annotated with JavascriptInterface run on a WebView
     * background thread, not on the main thread.
     */
    private class BillingResultListener {

        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String message) {
            MRGSLog.d("BillingResultListener#callback: " + message);
            OperationResult result = BillingHelper.purchaseOperationResult(message);
            // Code 0 always replaces the stored result. Code 5 is stored only when no success has
            // been stored, so a later 5 cannot overwrite a 0: 5 then 0 ends as 0, and 0 then 5
            // also stays 0. Any other code is ignored.
            if (result.getResponseCode() == 0) {
                hasResult = true;
                lastResponseCode = 0;
                purchaseData = BillingHelper.createPurchaseResultJson(extraData, message);
            } else if (result.getResponseCode() == 5
                    && lastResponseCode != 0) {
                hasResult = true;
                lastResponseCode = 5;
                purchaseData = BillingHelper.createPurchaseResultJson(extraData, message);
            }
        }

    }
}
