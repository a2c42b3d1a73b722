/*
 * Holds an immutable HTTP response made by its Builder: the request that produced it, the status
 * code and message, the headers and the body text. The Builder defaults are code -1, an empty
 * message and an empty body, so an unset code counts as unsuccessful.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpResponse {

    private final HttpRequest request;
    private final int code;
    private final String message;
    private final List<MRGSPair> headers;
    private final String body;

    private HttpResponse(Builder builder) {
        request = builder.request;
        code = builder.code;
        message = builder.message;
        // Copied into an unmodifiable list, so headers added to the Builder afterwards are not
        // seen.
        headers = Collections.unmodifiableList(new ArrayList<>(builder.headers));
        body = builder.body;
    }

    public HttpRequest request() {
        return request;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    @NonNull
    public List<MRGSPair> headers() {
        return headers;
    }

    public String body() {
        return body;
    }

    public boolean isSuccessful() {
        // Only 200 to 299 count as success; for example 204 passes, while 304 and the Builder's
        // default of -1 fail.
        return code >= 200 && code < 300;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes the full body, so logging this prints the server's whole answer.
        return "HttpResponse{" + code + " " + message + ", body=" + body + "}";
    }

    public static final class Builder {

        private HttpRequest request;
        private int code = -1;
        private String message = "";
        private final List<MRGSPair> headers = new ArrayList<>();
        private String body = "";

        public Builder request(HttpRequest request) {
            this.request = request;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(new MRGSPair(name, value));
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
