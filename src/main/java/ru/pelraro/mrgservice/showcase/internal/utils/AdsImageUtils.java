/*
 * Names the showcase's subdirectory of the app cache; it returns only the path and neither creates
 * the directory nor checks that it exists.
 */
package ru.pelraro.mrgservice.showcase.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Where the showcase keeps its campaign files: a directory of the app's cache.
 */
public final class AdsImageUtils {

    private AdsImageUtils() {
    }

    @NonNull
    public static File getCacheDir(@NonNull Context context) {
        return new File(context.getCacheDir(), "mrgs_showcase");
    }
}
