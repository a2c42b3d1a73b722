/*
 * Deletes a directory tree depth first, because File.delete fails on a directory that still has
 * entries.
 */
package ru.pelraro.mrgservice.showcase.internal.utils;

import androidx.annotation.NonNull;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes a directory with all it holds; true when nothing of it is left. */
    public static boolean deleteDirectory(@NonNull File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The results of the children's deletes are ignored; only the final check on
                    // dir decides the return value.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
