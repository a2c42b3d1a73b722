/*
 * Watches navigation inside the billing WebView. It reports a redirect to either of the two
 * invalid-parameters pages to the listener, and it logs SSL errors before the default handling.
 */
package ru.pelraro.mrgservice.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingWebViewClient extends WebViewClient {

    private static final String URL_INVALID_PARAMS_DEV = "https://mrgs-dev.my.games/pub/400.html";
    private static final String URL_INVALID_PARAMS_PROD = "https://mrgs.my.games/pub/400.html";

    /**
     * Implemented by MyGamesBillingActivity, which broadcasts an invalid-params result and closes
     * itself.
     */
    interface OnBillingWebListener {

        void onInvalidParams();
    }

    private final OnBillingWebListener listener;

    BillingWebViewClient(@NonNull OnBillingWebListener listener) {
        this.listener = listener;
    }

    /**
     * Uses a prefix match, so an error page with a query or fragment still counts. Returning true
     * stops the WebView from loading that page. Every other URL returns false and loads normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            if (url.startsWith(URL_INVALID_PARAMS_PROD) || url.startsWith(URL_INVALID_PARAMS_DEV)) {
                listener.onInvalidParams();
                return true;
            }
        }

        return false;
    }

    /**
     * Only logs the primary error code. The call to super keeps WebViewClient's default behaviour,
     * which cancels the load.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        final StringBuilder message = new StringBuilder();
        if (error != null) {
            message.append("ssl error with code: ")
                    .append(error.getPrimaryError());
        } else {
            message.append("ssl error");
        }

        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + message);
        super.onReceivedSslError(view, handler, error);
    }

}
