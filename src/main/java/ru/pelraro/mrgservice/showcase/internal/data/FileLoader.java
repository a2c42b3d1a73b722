/*
 * Downloads one URL to a target file in three steps. It first makes sure the target's directory
 * exists, then streams a 200 response into a ".part" file next to the target, and finally renames
 * that file to the target. Setup or rename problems give FILE_ERROR, a non-200 status gives
 * HTTP_ERROR, and an IOException gives NETWORK_ERROR. The connection is closed on every path.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one campaign file over HTTP into the cache: into a temporary file first, renamed to the
 * target once complete, so a broken download leaves no file that looks cached.
 */
public final class FileLoader {

    public enum LoadingStatus {
        LOADED,
        /** The server answered with a status other than 200. */
        HTTP_ERROR,
        /** The connection failed or broke off. */
        NETWORK_ERROR,
        /** The file could not be written to the cache. */
        FILE_ERROR
    }

    /**
     * Applied to both connecting and reading, so a stalled server ends the download after 15
     * seconds without data.
     */
    private static final int TIMEOUT_MS = 15000;

    private FileLoader() {
    }

    @NonNull
    static LoadingStatus load(@NonNull String url, @NonNull File target) {
        File dir = target.getParentFile();
        // Fails early when the parent is missing or cannot be created, before any network access.
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return LoadingStatus.FILE_ERROR;
        }
        File temp = new File(dir, target.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than exactly 200, including other 2xx codes and redirects the
            // connection did not follow, gives HTTP_ERROR before any file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return LoadingStatus.HTTP_ERROR;
            }
            // try-with-resources closes both streams before the rename below, so the temporary
            // file is complete when it is moved.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // Removes a partial download, so a later call starts again from nothing.
            temp.delete();
            return LoadingStatus.NETWORK_ERROR;
        } finally {
            if (connection != null) {
                // Runs on every return path, including the HTTP_ERROR return above.
                connection.disconnect();
            }
        }
        // Reached only after a full copy; if the rename fails, the ".part" file is left behind and
        // FILE_ERROR is returned.
        return temp.renameTo(target) ? LoadingStatus.LOADED : LoadingStatus.FILE_ERROR;
    }
}
