/*
 * Drives the support web view's file input from the chrome client's onShowFileChooser through
 * GGResultCallback to the page's value callback, here pageGot::add. Opening the chooser starts
 * GGResultCallback, which asks for storage permission when it is missing. It then shows a system
 * chooser for a result and hands the page an array of file URIs or null. Each answer finishes the
 * screen, and each tested path, including denial, cancel and a replaced chooser, answers the page
 * once per opened chooser.
 */
package com.elrovan.ggsupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** C2: the page's file input → GGResultCallback (permission, chooser, result) → the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * Every value the page callback received, in order; a null entry tells the page that no file
     * was chosen.
     */
    private final List<Uri[]> pageGot = new ArrayList<>();
    private Activity unity;
    private WebView webView;

    @Before
    public void init() {
        // layout is static, so it is cleared for init to build a fresh web view in each test.
        GGSupportPlugin.layout = null;
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        new GGSupportPlugin().init("Support", "kb", "en", "USD", "1", "e", "n", "o");
        webView = (WebView) GGSupportPlugin.layout.getChildAt(0);
    }

    /** The page's file input opens the chooser screen; returns that screen once created. */
    private GGResultCallback openChooser(boolean storageGranted) {
        if (storageGranted) {
            // Granting beforehand lets GGResultCallback go straight to the chooser without a
            // permission request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, pageGot::add, null));
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(GGResultCallback.class.getName(), started.getComponent().getClassName());
        // Only create is run, which is enough for the screen to start its chooser or its
        // permission request.
        return Robolectric.buildActivity(GGResultCallback.class, started).create().get();
    }

    /** The user's answer in the chooser; returns the chooser intent that was shown. */
    private Intent answer(GGResultCallback screen, int resultCode, Intent data) {
        // The chooser is the screen's next activity started for a result, and the answer is fed
        // back under that same request.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, resultCode, data);
        assertTrue(screen.isFinishing());
        return chooser;
    }

    private static File file(String prefix, String text) throws Exception {
        File f = File.createTempFile(prefix, ".txt");
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void pickedFileReachesThePage() throws Exception {
        File picked = file("report", "log");
        // A file URI reaches the page unchanged, as a one-element array.
        Intent chooser = answer(openChooser(true), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The documents intent is wrapped in the chooser as EXTRA_INTENT and accepts any type.
        Intent documents = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        assertEquals("*/*", documents.getType());
        assertArrayEquals(new Uri[] {Uri.fromFile(picked)}, pageGot.get(0));
    }

    @Test
    public void deniedStoragePermissionAnswersThePageWithNull() {
        GGResultCallback screen = openChooser(false);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        // Robolectric records the permission request as a started activity, so that request comes
        // first and no chooser follows it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity()); // and no chooser
        assertEquals(1, pageGot.size());
        assertNull(pageGot.get(0));
    }

    @Test
    public void contentWithAndWithoutOnDiskPath() throws Exception {
        File onDisk = file("photo", "on disk");
        Uri withPath = Uri.parse("content://media.example/1");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA));
        row.setResults(new Object[][] {{"photo.txt", onDisk.getPath()}});
        // The cursor gives a _data path, so the page gets a file URI for that path instead of the
        // content URI.
        shadowOf(unity.getContentResolver()).setCursor(withPath, row);
        answer(openChooser(true), Activity.RESULT_OK, new Intent().setData(withPath));
        assertArrayEquals(new Uri[] {Uri.fromFile(onDisk)}, pageGot.get(0));

        // No _data column: the content is copied to a temp file named after the display name
        Uri noPath = Uri.parse("content://docs.example/2");
        RoboCursor named = new RoboCursor();
        named.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        named.setResults(new Object[][] {{"notes.txt"}});
        shadowOf(unity.getContentResolver()).setCursor(noPath, named);
        shadowOf(unity.getContentResolver()).registerInputStream(noPath, new ByteArrayInputStream("copied".getBytes()));
        answer(openChooser(true), Activity.RESULT_OK, new Intent().setData(noPath));
        // The copy's name only starts with the display name, so more may follow it; its contents
        // match the registered stream.
        File copy = new File(pageGot.get(1)[0].getPath());
        assertTrue(copy.getName().startsWith("notes.txt"));
        assertEquals("copied", new String(Files.readAllBytes(copy.toPath())));

        // No cursor, so no display name: the copy gets a padded prefix all the same
        Uri unnamed = Uri.parse("content://docs.example/3");
        shadowOf(unity.getContentResolver()).registerInputStream(unnamed, new ByteArrayInputStream("x".getBytes()));
        answer(openChooser(true), Activity.RESULT_OK, new Intent().setData(unnamed));
        // Without a cursor the content is still copied, and the page still gets a file path.
        assertEquals("x", new String(Files.readAllBytes(new File(pageGot.get(2)[0].getPath()).toPath())));
    }

    @Test
    public void cameraPhotoReachesThePage() {
        // The public pictures directory is created before the chooser opens.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "Capture";
        // Registering an app for ACTION_IMAGE_CAPTURE makes the chooser offer a capture intent
        // among its initial intents.
        shadowOf(unity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent chooser = answer(openChooser(true), Activity.RESULT_OK, null);
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture's output file exists, and a RESULT_OK with null data gives the page that
        // file as a file URI.
        assertTrue(new File(photo.getPath()).exists());
        assertEquals("file", pageGot.get(0)[0].getScheme());
        assertEquals(photo.getPath(), pageGot.get(0)[0].getPath());
    }

    @Test
    public void cancelAndASecondChooserAnswerThePageWithNull() {
        openChooser(true);
        // Opening a second chooser while the first is pending answers the first with null, and
        // cancelling the second answers with null too.
        GGResultCallback second = openChooser(true);
        answer(second, Activity.RESULT_CANCELED, null);
        assertEquals(2, pageGot.size());
        assertNull(pageGot.get(0));
        assertNull(pageGot.get(1));
    }
}
