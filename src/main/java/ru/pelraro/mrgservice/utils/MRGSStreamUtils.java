/*
 * Closes a Closeable when a failure to close shouldn't reach the caller: null is skipped and any
 * Exception from close is swallowed, though an Error still propagates.
 */
package ru.pelraro.mrgservice.utils;

import androidx.annotation.Nullable;

import java.io.Closeable;

public final class MRGSStreamUtils {

    /** Closes the stream, if any, and ignores what closing throws. */
    public static void closeSilently(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    private MRGSStreamUtils() {
    }
}
