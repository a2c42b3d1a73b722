/*
 * Holds an immutable HTTP request made by its Builder: a URL, a method, a header list, an optional
 * body, a fallback media type and a persistence flag. The Builder starts as a GET with form media
 * type and no body. build refuses to run without a URL and copies the headers, so later calls on
 * the Builder do not change a request that was already built.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpRequest {

    public enum Method {
        GET, POST, DELETE
    }

    private final URL url;
    private final Method method;
    private final List<MRGSPair> headers;
    @Nullable
    private final Body body;
    private final MediaType mediaType;
    private final boolean persistent;

    private HttpRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
        // Copied into a new list and wrapped as unmodifiable, so headers added to the Builder
        // after build do not appear here and callers cannot change the list.
        headers = Collections.unmodifiableList(new ArrayList<>(builder.headers));
        body = builder.body;
        mediaType = builder.mediaType;
        persistent = builder.persistent;
    }

    @NonNull
    public URL url() {
        return url;
    }

    @NonNull
    public Method method() {
        return method;
    }

    @NonNull
    public List<MRGSPair> headers() {
        return headers;
    }

    @Nullable
    public Body body() {
        return body;
    }

    /** Content type of a POST that has no body of its own type. */
    @NonNull
    public MediaType mediaType() {
        return mediaType;
    }

    /** A persistent request that fails to go out stays queued for the next send. */
    public boolean isPersistent() {
        return persistent;
    }

    @NonNull
    @Override
    public String toString() {
        return method + " " + url;
    }

    /**
     * Stores its content as UTF-8 bytes taken once at creation, so writeTo writes the same bytes
     * on every call.
     */
    public static final class Body {

        private final MediaType contentType;
        private final byte[] content;

        private Body(MediaType contentType, byte[] content) {
            this.contentType = contentType;
            this.content = content;
        }

        @NonNull
        public static Body create(@NonNull MediaType contentType, @NonNull String content) {
            return new Body(contentType, content.getBytes(StandardCharsets.UTF_8));
        }

        @NonNull
        public MediaType contentType() {
            return contentType;
        }

        /**
         * Writes the whole content in one call and neither flushes nor closes the stream; the
         * caller owns the stream.
         */
        public void writeTo(@NonNull OutputStream out) throws IOException {
            out.write(content);
        }
    }

    public static final class Builder {

        private URL url;
        /**
         * Defaults to GET; only the post methods change it, and nothing sets DELETE.
         */
        private Method method = Method.GET;
        private final List<MRGSPair> headers = new ArrayList<>();
        private Body body;
        private MediaType mediaType = MediaType.APPLICATION_FORM;
        private boolean persistent;

        @NonNull
        public Builder url(@NonNull String url) {
            // A malformed URL becomes an IllegalArgumentException, so a bad address fails where it
            // is set rather than at build.
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad url: " + url, e);
            }
            return this;
        }

        @NonNull
        public Builder header(@NonNull String name, @NonNull String value) {
            headers.add(new MRGSPair(name, value));
            return this;
        }

        @NonNull
        public Builder post() {
            method = Method.POST;
            body = null;
            return this;
        }

        @NonNull
        public Builder post(@NonNull Body body) {
            method = Method.POST;
            this.body = body;
            return this;
        }

        @NonNull
        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // The only required field; every other field has a default.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
