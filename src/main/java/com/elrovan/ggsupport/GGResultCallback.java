/*
 * A short-lived activity that runs the web page's file picker for the chrome client and reports
 * the outcome back to it. The chrome client arrives in the launching intent's extras, wrapped in a
 * binder on API 18 and up or serialized below that, and onCreate unwraps it before anything else.
 * On API 23 and up it first asks for external storage write permission. Only once that is granted
 * does it build and start a chooser with a document picker and, when a camera app exists and an
 * image file can be made, a photo capture. A denial or a chooser result hands a value to
 * receivedFileValue, and the activity then finishes.
 */
package com.elrovan.ggsupport;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.IOException;

public class GGResultCallback extends Activity {

    /**
     * Taken from the intent extras in onCreate. Later steps use it to read and set the camera
     * photo path and chooser params, and to return the result.
     */
    private GGSupportChromeClinet chromeClient;
    /**
     * Assigned by the chrome client just before it launches this activity.
     */
    static Activity mainActivity;

    /**
     * Request code for the chooser, matched in onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 201906;
    /**
     * Request code for the storage permission, matched in onRequestPermissionsResult.
     */
    private final static int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 201907;

    /**
     * Extras key shared by the chrome client, which puts itself under it, and onCreate, which
     * reads it back.
     */
    static final String CHROME_CLIENT_BINDER_KEY = "chromeClient";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(GGSupportPlugin.LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Bundle.putBinder and getBinder exist only from API 18, so older devices receive the
        // client through Serializable instead of ObjectWrapperForBinder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            chromeClient = (GGSupportChromeClinet)
                    ((ObjectWrapperForBinder) getIntent().getExtras().getBinder(CHROME_CLIENT_BINDER_KEY)).getData();
        } else {
            chromeClient = (GGSupportChromeClinet) getIntent().getExtras().getSerializable(CHROME_CLIENT_BINDER_KEY);
        }

        // Runtime permissions exist from API 23. Returning here defers the chooser until
        // onRequestPermissionsResult reports a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                return;
            }
        }

        startFileChooserActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(GGSupportPlugin.LOG_TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // An interrupted request delivers empty results; treat it as denied
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startFileChooserActivity();
                } else {
                    // A denial still answers the page with no file before closing, so the page's
                    // chooser request does not stay pending.
                    chromeClient.receivedFileValue(null, false);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(GGSupportPlugin.LOG_TAG, "File Chooser activity result: " + resultCode);
        // Results for other request codes send nothing to the client, but the activity still
        // finishes below.
        if(requestCode == FILECHOOSER_RESULTCODE) {
            if (resultCode == RESULT_OK) {
                Log.d(GGSupportPlugin.LOG_TAG, "File chooser got a file. : " + intent);
                // A picked document arrives as the intent's data URI. A camera capture may carry
                // no data, and receivedFileValue then falls back to the stored photo path because
                // photoFile is true.
                chromeClient.receivedFileValue(intent, true);
            } else {
                Log.e(GGSupportPlugin.LOG_TAG, "File chooser failed to get a file. Result code: " + resultCode);
                chromeClient.receivedFileValue(null, false);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
        finish();
    }

    private void startFileChooserActivity() {
        Log.d(GGSupportPlugin.LOG_TAG, "startFileChooserActivity");

        // The camera is offered only when some app can handle the capture intent and a target file
        // could be created. Otherwise the intent ends up null and is left out of the chooser.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            Log.d(GGSupportPlugin.LOG_TAG, "Found an activity for taking photo. Try to get image.");
            File photoFile = null;
            try {
                photoFile = chromeClient.createImageFile();
                Log.d(GGSupportPlugin.LOG_TAG, "photoFile: " + photoFile.getAbsolutePath());
                takePictureIntent.putExtra("PhotoPath", chromeClient.getCameraPhotoPath());
            } catch (IOException ex) {
                Log.e(GGSupportPlugin.LOG_TAG, "Error while creating image file. Exception: " + ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The stored path carries a file: scheme so receivedFileValue can parse it
                // straight into a Uri when the camera returns no data.
                chromeClient.setCameraPhotoPath("file:" + photoFile.getAbsolutePath());
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        WebChromeClient.FileChooserParams fileChooserParams = chromeClient.getFileChooserParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
                && fileChooserParams.getAcceptTypes().length >= 1 && !fileChooserParams.getAcceptTypes()[0].equals(""))
        {
            contentSelectionIntent.setType(fileChooserParams.getAcceptTypes()[0]);
        } else {
            contentSelectionIntent.setType("*/*");
        }

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        // The system chooser lists apps for the document intent, with the camera intent, if any,
        // added as an extra option.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }
}
