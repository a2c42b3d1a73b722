/*
 * Static helpers that read and write whole files as byte arrays. IO failures are logged through
 * MRGSLog and reported as false or null instead of being thrown. The writable path comes from the
 * app context held by the started MRGService.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Files in the app's own files directory. */
public final class MRGSFileManager {

    /** The app's files directory, ending with "/". */
    @NonNull
    public static String getWritableAppPath() {
        // Throws IllegalStateException before MRGService is started.
        return MRGService.getAppContext().getFilesDir().getAbsolutePath() + File.separator;
    }

    public static boolean writeFile(@NonNull byte[] data, @NonNull String path) {
        File file = new File(path);
        // FileOutputStream truncates an existing file, so the data replaces its content. A missing
        // parent directory is not created; that case ends in the IOException branch and returns
        // false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not write " + path, e);
            return false;
        }
    }

    /** The file's bytes; null when it is missing or unreadable. */
    @Nullable
    public static byte[] readFile(@NonNull String path) {
        File file = new File(path);
        // Directories and missing paths both return null here without any log line.
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not read " + path, e);
            return null;
        }
    }

    private MRGSFileManager() {
    }
}
