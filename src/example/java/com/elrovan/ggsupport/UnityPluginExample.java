/*
 * Drives GGSupportPlugin under Robolectric through one life: init, load, margins and visibility,
 * then a page load and its message, a file pick, a close link and destroy. The test takes the
 * parts of the Unity activity and the page, and calls the WebViewClient, WebChromeClient and
 * JavaScript interface directly. The main looper is idled after plugin calls and before the view
 * is read. The WebView is taken as child 0 of GGSupportPlugin.layout, so it must exist after the
 * first idle.
 */
package com.elrovan.ggsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Plays Unity's part (the activity and the calls into GGSupportPlugin), and the WebView and page
 * events that Robolectric's WebView can't produce itself: a page start and finish, the page's
 * postMessage and its file input, and the user's pick in the chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {

    @Test
    public void run() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin is given no activity directly, so UnityPlayer.currentActivity is set before
        // the plugin is made.
        UnityPlayer.currentActivity = unity;
        System.out.println("WebView available: " + GGSupportPlugin.isWebViewAvailable());

        GGSupportPlugin plugin = new GGSupportPlugin();
        plugin.init("SupportView", "en", "en-US", "USD", "15.12", "player@example.com", "Player \"One\"", "oid-7");
        plugin.loadURL("https://support.example/help");
        plugin.setMargins(0, 40, 0, 0);
        plugin.setVisibility(true);
        // Runs what the plugin calls left on the main looper, so that layout and its WebView can
        // be read below.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) GGSupportPlugin.layout.getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        System.out.println("page loaded: " + page.getLastLoadedUrl() + ", shown: " + (webView.getVisibility() == WebView.VISIBLE));

        // The page loads, then asks for the player's data through window.ggsupport
        page.getWebViewClient().onPageStarted(webView, "https://support.example/help", null);
        // Page start and finish are called by hand, then postMessage on the interface registered
        // under the name ggsupport, as the page's script would.
        page.getWebViewClient().onPageFinished(webView, "https://support.example/help");
        ((GGSupportPluginInterface) page.getJavascriptInterface("ggsupport")).postMessage("ready");
        shadowOf(Looper.getMainLooper()).idle();
        // Shows the last JavaScript the plugin ran in the page after the message.
        System.out.println("page got script: " + page.getLastEvaluatedJavascript());

        // The page's file input opens the chooser; the user picks a file
        File picked = File.createTempFile("screenshot", ".png");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        // The third argument, FileChooserParams, is passed as null; the callback only prints the
        // Uri array it gets.
        page.getWebChromeClient().onShowFileChooser(webView,
                value -> System.out.println("page got files: " + Arrays.toString(value)), null);
        // The chooser request is read as the next activity the Unity activity started, and that
        // Intent is used to build GGResultCallback.
        Intent started = shadowOf(unity).getNextStartedActivity();
        // The storage permission is granted before GGResultCallback is created.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GGResultCallback chooser = Robolectric.buildActivity(GGResultCallback.class, started).create().get();
        Intent chooserIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
        System.out.println("chooser shown: " + chooserIntent.getStringExtra(Intent.EXTRA_TITLE));
        // Answers the chooser with RESULT_OK and the temp file's Uri as the picked file.
        shadowOf(chooser).receiveResult(chooserIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The user closes the support view from the page, then Unity destroys the plugin
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "ggsupportclose://done");
        // A ggsupportclose URL goes through shouldOverrideUrlLoading as the page's close link;
        // destroy follows, and idling lets wasDestroyCalled reflect it.
        plugin.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("destroyed: " + page.wasDestroyCalled());
    }
}
