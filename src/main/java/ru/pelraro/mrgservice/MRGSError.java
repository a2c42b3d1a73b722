/*
 * Immutable value carrying an error's domain, numeric code and text; toString joins them, so
 * domain "Bank", code 3 and text "x" give "Bank error 3: x".
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

/**
 * An error handed to the game: a domain, a code and a text.
 */
public class MRGSError {

    private final String domain;
    private final int code;
    private final String errorText;

    public MRGSError(String domain, int code, String errorText) {
        this.domain = domain;
        this.code = code;
        this.errorText = errorText;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public String getErrorText() {
        return errorText;
    }

    @NonNull
    @Override
    public String toString() {
        return domain + " error " + code + ": " + errorText;
    }
}
