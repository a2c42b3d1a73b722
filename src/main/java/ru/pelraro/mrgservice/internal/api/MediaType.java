/*
 * Lists the request content types; toString returns the MIME string, so a value can be joined
 * straight into a Content-Type header.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/** Content types of request bodies; toString gives the MIME type. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MediaType {
    TEXT_PLAIN("text/plain"),
    APPLICATION_JSON("application/json"),
    APPLICATION_FORM("application/x-www-form-urlencoded"),
    MULTIPART_FORM("multipart/form-data");

    private final String mime;

    MediaType(String mime) {
        this.mime = mime;
    }

    @NonNull
    @Override
    public String toString() {
        return mime;
    }
}
