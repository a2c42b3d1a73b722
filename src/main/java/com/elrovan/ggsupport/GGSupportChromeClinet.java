/*
 * A WebChromeClient that shows full-screen video in the plugin's shared layout and runs file
 * uploads for the web page. When a page asks for files, it keeps the page's ValueCallback and
 * chooser params, then launches GGResultCallback with itself in the intent extras. That activity
 * reads the params and camera photo path back from it and finally calls receivedFileValue.
 * receivedFileValue turns the returned intent into a file URI, copying the content into a temp
 * file when no disk path is found. It answers the page callback and clears the stored callback and
 * params. It is Serializable so it can travel in extras below API 18.
 */
package com.elrovan.ggsupport;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings ("serial")
class GGSupportChromeClinet extends WebChromeClient implements Serializable {
    // The full-screen view currently in the layout, kept so onHideCustomView can remove it.
    private View videoView;
    // A file:-prefixed path of the last image file made for a camera capture. GGResultCallback
    // sets it, and receivedFileValue uses it when the result has no data URI.
    private String cameraPhotoPath;
    // The page's pending file callback, or null when no request is open. It is answered in
    // receivedFileValue, or with null if a new request arrives first.
    private ValueCallback<Uri[]> callback;
    private WebChromeClient.FileChooserParams params;

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Before init has created the layout, the custom view is not added anywhere.
        if (GGSupportPlugin.layout != null) {
            videoView = view;
            GGSupportPlugin.layout.setBackgroundColor(Color.BLACK);
            GGSupportPlugin.layout.addView(videoView);
        }
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (GGSupportPlugin.layout != null) {
            GGSupportPlugin.layout.removeView(videoView);
            GGSupportPlugin.layout.setBackgroundColor(Color.TRANSPARENT);
            videoView = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // A still-pending earlier request is cancelled with null before the new one replaces it.
        if (callback != null)
            callback.onReceiveValue(null);

        callback = filePathCallback;
        this.params = fileChooserParams;

        GGResultCallback.mainActivity = UnityPlayer.currentActivity;

        Intent intent = new Intent(UnityPlayer.currentActivity, GGResultCallback.class);
        Bundle bundle = new Bundle();
        // Mirrors the unwrapping in GGResultCallback.onCreate: a binder on API 18 and up,
        // Serializable below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(GGResultCallback.CHROME_CLIENT_BINDER_KEY, new ObjectWrapperForBinder(this));
        } else {
            bundle.putSerializable(GGResultCallback.CHROME_CLIENT_BINDER_KEY, this);
        }
        intent.putExtras(bundle);
        UnityPlayer.currentActivity.startActivity(intent);

        // Returning true tells the WebView that this client handles the chooser and will answer
        // the callback.
        return true;
    }

    // photoFile is true only for a successful chooser result, and intent may be null. Cases: a
    // data URI with a disk path gives a file URI to that path; a data URI without a path gives a
    // file URI to a temp copy; no data URI, with photoFile and a stored camera path, gives that
    // path; anything else gives null, which cancels the request.
    void receivedFileValue(Intent intent, boolean photoFile) {
        Uri[] result = null;
        if (intent != null) {
            String dataString = intent.getDataString();
            if (dataString != null) {
                Uri uri = Uri.parse(dataString);
                String path = uriToFilename(uri);
                if (path != null) {
                    result = new Uri[]{Uri.fromFile(new File(path))};
                } else {
                    try {
                        // If the copy fails, the exception is printed and result stays null, so
                        // the page receives null.
                        File file = createTempFile(uri);
                        InputStream inputStream = UnityPlayer.currentActivity.getContentResolver().openInputStream(uri);
                        copyInputStreamToFile(inputStream, file);
                        result = new Uri[]{Uri.fromFile(file)};
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.e(GGSupportPlugin.LOG_TAG, "Can not get correct path on disk storage.");
                }
            } else if (photoFile && cameraPhotoPath != null) {
                result = new Uri[]{Uri.parse(cameraPhotoPath)};
            }
        }
        else if (photoFile && cameraPhotoPath != null) {
            result = new Uri[]{Uri.parse(cameraPhotoPath)};
        }

        // Clearing the callback and params after answering means a later request starts fresh and
        // this callback is not answered twice.
        if (callback != null)
            callback.onReceiveValue(result);
        callback = null;
        params = null;
    }

    // Creates an empty file in the public Pictures directory. Its name is IMAGE_, a
    // yyyyMMdd_HHmmss timestamp, an underscore, a random part added by createTempFile, and .png.
    // Throws IOException if the file cannot be made.
    File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String fileName = "IMAGE_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                fileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );

        return imageFile;
    }

    void setCameraPhotoPath(String path) {
        cameraPhotoPath = path;
    }

    String getCameraPhotoPath() {
        return cameraPhotoPath;
    }

    WebChromeClient.FileChooserParams getFileChooserParams() {
        return params;
    }

    /**
     * Tries to resolve the full path on disk for a file picked from the gallery.
     * When no path is found, the caller copies the content into a temp file instead.
     */
    private String uriToFilename(Uri uri) {
        return ProviderPathConverter.getPath(UnityPlayer.currentActivity, uri);
    }

    // The display name becomes the temp file prefix. It stays empty when the query gives no cursor
    // or no row; a prefix under three characters, which createTempFile refuses, is padded. A null
    // directory means the system temp directory; a null suffix gives ".tmp".
    private File createTempFile(Uri uri) throws IOException {
        String displayName = "";
        Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(uri, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                displayName = cursor.getString(index);
            }
            cursor.close();
        }

        // For example, "a" becomes "tmpa" and an empty name becomes "tmp".
        if (displayName.length() < 3) {
            displayName = "tmp" + displayName;
        }
        return File.createTempFile(displayName, null, null);
    }

    // Copies in 1024-byte chunks. An exception is printed and handed on as an IOException, so the
    // caller sends no file; both streams are closed either way.
    private void copyInputStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
        }
    }
}
