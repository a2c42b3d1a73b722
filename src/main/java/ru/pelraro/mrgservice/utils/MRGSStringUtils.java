/*
 * Null-safe emptiness checks on any CharSequence; only null and zero length count as empty, so " "
 * is not empty.
 */
package ru.pelraro.mrgservice.utils;

import androidx.annotation.Nullable;

public final class MRGSStringUtils {

    public static boolean isEmpty(@Nullable CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable CharSequence string) {
        return !isEmpty(string);
    }

    private MRGSStringUtils() {
    }
}
