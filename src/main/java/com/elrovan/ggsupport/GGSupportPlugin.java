/*
 * Drives one hidden WebView laid over the Unity activity, called from Unity scripts through its
 * public methods. init builds the WebView on the UI thread. It wires a WebViewClient that reports
 * load start, finish and errors to a Unity game object through GGSupportPluginInterface, exposes
 * that interface to page scripts as "ggsupport", and registers a keyboard-visibility listener on
 * the activity's root view. Most other methods post their work to the UI thread and do nothing
 * while _webView is unset; destroy tears the WebView and the listener down. The static layout is
 * shared with GGSupportChromeClinet, which uses it for full-screen video.
 */
package com.elrovan.ggsupport;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class GGSupportPlugin {

    /**
     * Log tag also used by the other classes of this package.
     */
    static final String LOG_TAG = "GGSupportPlugin";

    /**
     * Full-screen container, added once to the activity's content and kept after destroy. The
     * WebView and any full-screen video view are its children.
     */
    @SuppressLint("StaticFieldLeak")
    static FrameLayout layout;

    /**
     * Set only at the end of init's UI-thread runnable and cleared by destroy. The methods that
     * post to the UI thread return early while it is null, so calls made before init completes are
     * dropped.
     */
    private WebView _webView;

    /**
     * JavaScript call built by init from the user's values and run by fill when the page posts a
     * message.
     */
    private String fillScript;
    /** The keyboard listener init adds once; destroy removes it. */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    private GGSupportPluginInterface webViewPlugin;
    /**
     * Reset to true at each page start and set to false by a main-frame error, so onPageFinished
     * reports success only for loads without an error report.
     */
    private boolean pageSucceded = true;

    /**
     * Blocks until the UI thread has tried to construct a throwaway WebView. Any exception there,
     * or while waiting for the result, yields false. runOnUiThread runs the task at once when
     * called from the UI thread itself.
     */
    public static boolean isWebViewAvailable() {
        final Activity activity = UnityPlayer.currentActivity;
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean result = false;
                try {
                    new WebView(activity);
                    result = true;
                } catch (Exception ignored) {}
                return result;
            }
        });
        activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Read by GGSupportPluginInterface.call to drop messages while no WebView exists.
     */
    boolean isInitialized() {
        return _webView != null;
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled. U+2028 and U+2029 count as line terminators in JavaScript source.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * A repeated call rebuilds fillScript with the new values but keeps the existing WebView and
     * keyboard listener, since both are created only when absent.
     */
    public void init(final String gameObject,
                     final String kb_locale, final String locale,
                     final String currency, final String dayMonth,
                     final String email, final String name, final String oid) {
        final Activity activity = UnityPlayer.currentActivity;

        // Null values become empty strings. For example, kb_locale "en" with all other values null
        // gives fill("en", "", "", "", "", "", "");
        fillScript = "fill(\"" + escapeJs(kb_locale == null ? "" : kb_locale) + "\", " +
                "\"" + escapeJs(locale == null ? "" : locale) + "\", " +
                "\"" + escapeJs(currency == null ? "" : currency) + "\", " +
                "\"" + escapeJs(dayMonth == null ? "" : dayMonth) + "\", " +
                "\"" + escapeJs(email == null ? "" : email) + "\", " +
                "\"" + escapeJs(name == null ? "" : name) + "\", " +
                "\"" + escapeJs(oid == null ? "" : oid) + "\");";

        final GGSupportPlugin self = this;

        activity.runOnUiThread(new Runnable() {
            @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
            @Override
            public void run() {
                // Runnables run in order on the UI thread, so a second init queued before the
                // first has finished still finds _webView set and stops here.
                if (_webView != null) {
                    return;
                }

                WebView webView = new WebView(activity);
                // Starts hidden; setVisibility(true) shows it.
                webView.setVisibility(View.GONE);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.setWebChromeClient(new GGSupportChromeClinet());
                // The client callbacks below and the page's ggsupport object share this one
                // instance.
                webViewPlugin = new GGSupportPluginInterface(self, gameObject);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.d(LOG_TAG, "onReceivedError code: " + errorCode + "; description: " + description + "; url: " + failingUrl);
                        // Marks the load as failed so the following onPageFinished does not also
                        // report success. Unity receives CallOnLoaded with the URL and the
                        // description joined by "$|$".
                        pageSucceded = false;
                        webViewPlugin.call("CallOnLoaded", failingUrl + "$|$" + description);
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        Log.d(LOG_TAG, "onReceivedHttpError url: " + request.getUrl().toString() + "; desc: " + errorResponse.getReasonPhrase());
                        // A failed subresource, such as an image, leaves the page's own load as it is.
                        if (!request.isForMainFrame()) {
                            return;
                        }
                        pageSucceded = false;
                        webViewPlugin.call("CallOnLoaded", request.getUrl().toString() + "$|$"  + errorResponse.getReasonPhrase());
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.d(LOG_TAG, "onPageStarted url: " + url);
                        pageSucceded = true;
                        // about:blank loads are not reported to Unity.
                        if (!"about:blank".equals(url)) {
                            webViewPlugin.call("CallOnLoadBegin", url);
                        }
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d(LOG_TAG, "onPageFinished url: " + url);
                        if (!"about:blank".equals(url) && pageSucceded) {
                            webViewPlugin.call("CallOnLoaded", url);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // A page closes the support view by navigating to this scheme. The view is
                        // hidden, Unity is told, and the navigation itself is cancelled.
                        if (url.startsWith("ggsupportclose://")) {
                            webViewPlugin.hide();
                            webViewPlugin.call("CallOnClose", "");
                            return true;
                        }

                        // Links to the knowledge-base host are loaded in this WebView with that
                        // host swapped for the widget host.
                        if (url.contains("kb.helpdesk-vendor.example")) {
                            _webView.loadUrl(url.replace("kb.helpdesk-vendor.example", "support-widget.helpdesk-vendor.example"));
                            return true;
                        }

                        boolean openInBrowser = !url.startsWith("http://")
                                && !url.startsWith("https://")
                                && !url.startsWith("file://")
                                && !url.startsWith("javascript:")
                                || url.contains(".pdf")
                                || url.contains("facebook.com/")
                                || url.contains("vk.com/")
                                || url.contains("ok.ru/")
                                || url.contains("my.pelraro.ru/")
                                || url.contains("t.me/")
                                || url.contains("twitter.com/")
                                || url.contains("instagram.com/")
                                || url.contains("youtube.com/");
                        // Returning false lets the WebView load the URL itself.
                        if (!openInBrowser) {
                            return false;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // When no app can handle the intent, the URL is dropped. Returning true
                        // still keeps the WebView from loading it.
                        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                        {
                            view.getContext().startActivity(intent);
                        }
                        return true;
                    }
                });
                // Page scripts reach GGSupportPluginInterface.postMessage as
                // ggsupport.postMessage.
                webView.addJavascriptInterface(webViewPlugin, "ggsupport");

                WebSettings settings = webView.getSettings();
                settings.setSupportZoom(false);
                settings.setBuiltInZoomControls(false);
                settings.setDisplayZoomControls(false);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Pages loaded from file: URLs may not read other files or other origins.
                    settings.setAllowUniversalAccessFromFileURLs(false);
                    settings.setAllowFileAccessFromFileURLs(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Lets pages start media playback without a tap.
                    settings.setMediaPlaybackRequiresUserGesture(false);
                }
                settings.setDatabaseEnabled(true);
                settings.setDomStorageEnabled(true);
                // Web database files go to the app's private "databases" directory.
                String databasePath = webView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
                settings.setDatabasePath(databasePath);

                // The layout is created once and reused by later init calls, even after destroy.
                if (layout == null) {
                    layout = new FrameLayout(activity);
                    activity.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                }
                layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

                _webView = webView;
            }
        });

        // The listener is added only once per plugin object. destroy clears it, so a later init
        // adds a new one.
        if (keyboardListener != null) {
            return;
        }
        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                activityRootView.getWindowVisibleDisplayFrame(r);

                Display display = activity.getWindowManager().getDefaultDisplay();
                int screenHeight;
                try {
                    Point size = new Point();
                    display.getSize(size);
                    screenHeight = size.y;
                } catch (NoSuchMethodError e) {
                    screenHeight = display.getHeight();
                }

                // The keyboard is considered visible when it covers more than a third of the screen
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

                // Example: on a screen 1920 px tall, the threshold is 640. A root view of 1920
                // with a visible frame of 1000 gives a difference of 920, so "true" is sent. A
                // message is sent on every layout pass, not only when visibility changes.
                int keyBoardHeightMin = screenHeight / 3;
                if (heightDiff > keyBoardHeightMin) {
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "true");
                } else {
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "false");
                }
            }
        };
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    /**
     * The listener is removed on the calling thread and the WebView on the UI thread. The
     * JavaScript interface is removed and loading is stopped before the view leaves the layout and
     * is destroyed.
     */
    public void destroy() {
        if (keyboardListener != null) {
            UnityPlayer.currentActivity.getWindow().getDecorView().getRootView().getViewTreeObserver()
                    .removeGlobalOnLayoutListener(keyboardListener);
            keyboardListener = null;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                _webView.removeJavascriptInterface("ggsupport");
                _webView.stopLoading();
                layout.removeView(_webView);
                _webView.destroy();
                _webView = null;
            }
        });
    }

    public void loadURL(final String url) {
        Log.d(LOG_TAG, "loadURL " + url);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                _webView.loadUrl(url);
            }});
    }

    public void loadHTML(final String html, final String baseURL) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                // baseURL resolves relative links in html, and the history URL is left null.
                _webView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF8", null);
            }});
    }

    /**
     * Runs the script built in init when a page calls ggsupport.postMessage.
     */
    void fill() {
        evaluateJS(fillScript);
    }

    private void evaluateJS(final String js) {
        Log.d(LOG_TAG, "evaluateJS: " + js);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                // evaluateJavascript exists from API 19; older devices run the script as a
                // URL-encoded javascript: URL, spaces as %20 since "+" is not decoded back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    _webView.evaluateJavascript(js, null);
                } else {
                    _webView.loadUrl("javascript:" + URLEncoder.encode(js).replace("+", "%20"));
                }
            }});
    }

    /**
     * Margins are in pixels and apply to the WebView inside the full-screen layout.
     */
    public void setMargins(final int left, final int top, final int right, final int bottom) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        params.setMargins(left, top, right, bottom);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                _webView.setLayoutParams(params);
            }});
    }

    public void setVisibility(final boolean v) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                if (v) {
                    _webView.setVisibility(View.VISIBLE);
                    // Both views were made focusable in init. Requesting focus on the WebView lets
                    // it receive key events.
                    layout.requestFocus();
                    _webView.requestFocus();
                } else {
                    _webView.setVisibility(View.GONE);
                }
            }});
    }

    /**
     * pauseTimers and resumeTimers act on every WebView in the process, not only this one.
     */
    public void onApplicationPause(final boolean isPaused)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView == null) {
                    return;
                }
                if (isPaused) {
                    _webView.onPause();
                    _webView.pauseTimers();
                } else {
                    _webView.onResume();
                    _webView.resumeTimers();
                }
            }
        });
    }

    /**
     * Removes every WebView cookie, not only this page's. API 21 and up use the asynchronous
     * removeAllCookies and then flush to storage. Older devices wrap the synchronous removal calls
     * in CookieSyncManager.
     */
    public void ClearCookies()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr =
                    CookieSyncManager.createInstance(UnityPlayer.currentActivity);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
