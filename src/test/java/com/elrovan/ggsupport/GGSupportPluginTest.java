/*
 * Drives GGSupportPlugin through its public calls and plays the page's side by calling the web
 * view's client and JavaScript interface directly. Plugin calls post their work to the main
 * looper, so each test idles it before checking the view. Messages sent to UnityPlayer collect in
 * UnityPlayer.sent and are read as "method:message" strings. The tests cover loading and
 * destroying the view, which URLs stay in the view, how load errors reach the final load report,
 * the escaped fill script, layout and pause state, and cookies.
 */
package com.elrovan.ggsupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** C1: the support web view, driven as Unity calls GGSupportPlugin and as the page answers. */
@RunWith(RobolectricTestRunner.class)
public class GGSupportPluginTest {
    private Activity unity;
    private GGSupportPlugin plugin;
    private WebView webView;
    private ShadowWebView page;
    private WebViewClient client;

    @Before
    public void init() {
        // layout is static, so it is cleared for init to build a new view in each test.
        GGSupportPlugin.layout = null;
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        plugin = new GGSupportPlugin();
        // The arguments carry a quote, a backslash, a newline, another escaped character and a
        // null, all checked later in the fill script.
        plugin.init("Support", "kb\"1", "en\\US", "USD\n", "1\u20282", null, "N", "o");
        idle();
        webView = (WebView) GGSupportPlugin.layout.getChildAt(0);
        page = shadowOf(webView);
        client = page.getWebViewClient();
        // Whatever init sent is discarded, so each test sees only its own messages.
        UnityPlayer.sent.clear();
    }

    private static void idle() {
        // Runs everything posted to the main looper; plugin calls change the view only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity got, keyboard reports aside, as "method:message". */
    private static List<String> unityGot() {
        List<String> got = new ArrayList<>();
        for (String[] m : UnityPlayer.sent) {
            // m[1] is the method name and m[2] the message; keyboard visibility reports are
            // dropped.
            if (!m[1].equals("SetKeyboardVisible")) got.add(m[1] + ":" + m[2]);
        }
        return got;
    }

    @Test
    public void supportViewLoadsPageReportsToUnityAndIsDestroyed() {
        assertEquals(View.GONE, webView.getVisibility());
        plugin.loadURL("https://support.example/help");
        idle();
        assertEquals("https://support.example/help", page.getLastLoadedUrl());
        plugin.loadHTML("<p>hi</p>", "https://support.example/");
        idle();
        assertEquals("<p>hi</p>", page.getLastLoadDataWithBaseURL().data);
        // The about:blank load is not reported; only the real page's begin and loaded messages are
        // expected.
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        client.onPageStarted(webView, "https://support.example/help", null);
        client.onPageFinished(webView, "https://support.example/help");
        plugin.destroy();
        idle();
        // A finish arriving after destroy is ignored and adds nothing to the expected list.
        client.onPageFinished(webView, "https://support.example/late");
        idle();
        assertTrue(page.wasDestroyCalled());
        assertEquals(0, GGSupportPlugin.layout.getChildCount());
        assertFalse(plugin.isInitialized());
        assertEquals(List.of("CallOnLoadBegin:https://support.example/help",
                "CallOnLoaded:https://support.example/help"), unityGot());
    }

    @Test
    public void urlRouting() {
        plugin.setVisibility(true);
        idle();
        // The close scheme is swallowed, hides the view and reports CallOnClose with an empty
        // message.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ggsupportclose://done"));
        idle();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(List.of("CallOnClose:"), unityGot());

        // A link on the knowledge-base host is not followed as is: the same path is loaded on the
        // widget host instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://kb.helpdesk-vendor.example/a"));
        assertEquals("https://support-widget.helpdesk-vendor.example/a", page.getLastLoadedUrl());

        // Other https links stay in the web view and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://support.example/page"));
        assertNull(shadowOf(unity).getNextStartedActivity());
        // No app for the link: the load is cancelled all the same, and nothing starts
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.me/support"));
        assertNull(shadowOf(unity).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:help@support.example"));
        // Once an app resolves the mailto intent, the link leaves the web view as an ACTION_VIEW
        // of the same URI.
        shadowOf(unity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@support.example"));
        assertEquals(view.getData(), shadowOf(unity).getNextStartedActivity().getData());
    }

    @Test
    public void errorBetweenStartAndFinishIsReportedInsteadOfSuccess() {
        client.onPageStarted(webView, "https://support.example/a", null);
        // A network error between start and finish makes that page's CallOnLoaded message the URL,
        // then "$|$", then the error description.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://support.example/a");
        client.onPageFinished(webView, "https://support.example/a");
        client.onPageStarted(webView, "https://support.example/b", null);
        // A missing image fails no page; the page's own HTTP error does
        client.onReceivedHttpError(webView, request("https://support.example/logo.png", false), notFound());
        client.onPageFinished(webView, "https://support.example/b");
        client.onPageStarted(webView, "https://support.example/c", null);
        // A main-frame HTTP error appends the response's reason phrase in the same way.
        client.onReceivedHttpError(webView, request("https://support.example/c", true), notFound());
        client.onPageFinished(webView, "https://support.example/c");
        assertEquals(List.of("CallOnLoadBegin:https://support.example/a",
                "CallOnLoaded:https://support.example/a$|$net::ERR_NAME_NOT_RESOLVED",
                "CallOnLoadBegin:https://support.example/b",
                "CallOnLoaded:https://support.example/b",
                "CallOnLoadBegin:https://support.example/c",
                "CallOnLoaded:https://support.example/c$|$Not Found"), unityGot());
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; every other field is fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void pagePostMessageFillsItWithEscapedValues() {
        ((GGSupportPluginInterface) page.getJavascriptInterface("ggsupport")).postMessage("ready");
        idle();
        String script = "fill(\"kb\\\"1\", \"en\\\\US\", \"USD\\n\", \"1\\u20282\", \"\", \"N\", \"o\");";
        assertEquals(script, page.getLastEvaluatedJavascript());

        // Below API 19 it goes as a javascript: URL, which decodes back to the same script
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection and restored in finally, so later tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            plugin.fill();
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The javascript: URL is percent-encoded, so it is decoded before comparing.
        assertEquals("javascript:" + script, Uri.decode(page.getLastLoadedUrl()));
    }

    @Test
    public void visibilityMarginsAndPauseResume() {
        plugin.setVisibility(true);
        // Margins are given as left, top, right, bottom.
        plugin.setMargins(1, 2, 3, 4);
        // Pausing the app pauses the web view without resuming it; unpausing later resumes it.
        plugin.onApplicationPause(true);
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin});
        assertTrue(page.wasOnPauseCalled());
        assertFalse(page.wasOnResumeCalled());
        plugin.onApplicationPause(false);
        plugin.setVisibility(false);
        idle();
        assertTrue(page.wasOnResumeCalled());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void clearCookiesAndWebViewAvailable() {
        CookieManager.getInstance().setCookie("https://support.example", "sid=1");
        plugin.ClearCookies();
        assertNull(CookieManager.getInstance().getCookie("https://support.example"));
        assertTrue(GGSupportPlugin.isWebViewAvailable());
    }
}
