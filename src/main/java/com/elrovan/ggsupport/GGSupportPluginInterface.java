/*
 * Bridges the WebView and Unity. Page scripts call postMessage, which makes the plugin run its
 * fill script. The plugin's WebViewClient uses call and hide to send events to a Unity game object
 * and to hide the view.
 */
package com.elrovan.ggsupport;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

class GGSupportPluginInterface {

    private GGSupportPlugin plugin;
    private String gameObject;

    GGSupportPluginInterface(GGSupportPlugin plugin, String gameObject) {
        this.plugin = plugin;
        this.gameObject = gameObject;
    }

    @SuppressWarnings({"UnusedDeclaration", "unused"})
    @JavascriptInterface
    public void postMessage(String message) {
        plugin.fill();
    }

    void call(final String method, final String message) {
        Log.d(GGSupportPlugin.LOG_TAG, "Calling " + method + " with " + message);
        // Posted to the UI thread, where the message is dropped if the plugin no longer has a
        // WebView.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (plugin.isInitialized()) {
                    UnityPlayer.UnitySendMessage(gameObject, method, message);
                }
            }});
    }

    void hide() {
        plugin.setVisibility(false);
    }
}
