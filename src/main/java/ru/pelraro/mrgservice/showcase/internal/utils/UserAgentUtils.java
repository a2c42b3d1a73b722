/*
 * Asks WebSettings for the default user agent and wraps the answer in Optional. A null answer, or
 * a RuntimeException from the call, gives an empty result.
 */
package ru.pelraro.mrgservice.showcase.internal.utils;

import android.content.Context;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The device's web user agent, sent with the campaign request.
 */
public final class UserAgentUtils {

    private UserAgentUtils() {
    }

    /** Empty when the system has no WebView to ask. */
    @NonNull
    public static Optional<String> getUserAgent(@NonNull Context context) {
        try {
            return Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
