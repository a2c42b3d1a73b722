/*
 * Executes one HttpRequest over HttpURLConnection as the last step of an interceptor chain and
 * turns the reply into an HttpResponse. intercept takes the request and timeouts from the Chain,
 * opens and configures a connection, and adds the request headers plus a forced close. execute
 * then picks a media type by method, and performRequest writes any body and reads the status, the
 * headers and, for 200 only, the body text. Every connection is disconnected before return,
 * whether the call succeeded or threw.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class CallServerInterceptor implements Interceptor {


    /**
     * Multipart boundary shared by every request in the process; it is appended to the
     * Content-Type only for MULTIPART_FORM bodies.
     */
    private static final String boundary;
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String twoHyphens = "--";
    private static final String lineEnd = "\r\n";

    static {
        // Built once at class load from the millisecond clock, as "mrgsclient-" followed by that
        // value, so it stays the same until the process restarts.
        boundary = "mrgsclient-" + System.currentTimeMillis();
    }

    /**
     * Headers must be added after the connection is opened but before execute, because
     * performRequest starts the network exchange and request properties cannot be set once
     * connected.
     */
    @Override
    public HttpResponse intercept(@NonNull final Chain chain) throws IOException {
        final HttpRequest request = chain.request();
        final HttpURLConnection connection = openConnection(request, chain.connectTimeoutMillis(), chain.readTimeoutMillis());
        addHeaders(connection, request);
        return execute(connection, request);
    }

    /**
     * Creates an unconnected HttpURLConnection for the request URL; no traffic happens here.
     * Timeouts are in milliseconds, and zero means no timeout.
     */
    @NonNull
    private HttpURLConnection openConnection(@NonNull final HttpRequest request,
									         final int connectTimeoutMillis,
                                             final int readTimeoutMillis) throws IOException {
        final URL url = request.url();
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Copies the process-wide redirect default onto this instance, so redirect handling
        // follows HttpURLConnection.setFollowRedirects.
        urlConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        urlConnection.setConnectTimeout(connectTimeoutMillis);
        urlConnection.setReadTimeout(readTimeoutMillis);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod(request.method().toString());
        return urlConnection;
    }

    /**
     * addRequestProperty appends rather than replaces, so a header name given twice in the request
     * is sent with both values.
     */
    private void addHeaders(@NonNull final HttpURLConnection connection,
                            @NonNull final HttpRequest request) {
        for (MRGSPair header : request.headers()) {
            connection.addRequestProperty(header.first, header.second);
        }

        // Added after the caller's headers, so it is sent even when the request already names its
        // own Connection value.
        connection.addRequestProperty("Connection", "close");
    }

    /**
     * Only GET, DELETE and POST are handled; any other method fails with IOException before any
     * body is written or response read. GET and DELETE pass TEXT_PLAIN, which is used only if such
     * a request carries a body.
     */
    @NonNull
    public HttpResponse execute(@NonNull final HttpURLConnection connection,
								   @NonNull final HttpRequest request) throws IOException {
        switch (request.method()) {
            case GET:
            case DELETE:
                return performRequest(connection, request, MediaType.TEXT_PLAIN);
            case POST:
                return performRequest(connection, request, postMediaType(request));
            default:
                throw new IOException("Unknown request method: " + request.method());
        }
    }

    /**
     * Prefers the body's own content type; with no body, or a body that reports none, it falls
     * back to the request's media type.
     */
    @NonNull
    private MediaType postMediaType(@NonNull HttpRequest request) {
    	final HttpRequest.Body body = request.body();
        final MediaType bodyType = body != null ? body.contentType() : null;

        return bodyType != null ? bodyType : request.mediaType();
    }

    /**
     * The connection is opened either by writing the body or by getResponseCode. Any failure,
     * including runtime exceptions, is logged and rethrown as IOException with the same message.
     */
    @NonNull
    private HttpResponse performRequest(@NonNull final HttpURLConnection connection,
										@NonNull final HttpRequest request,
                                        @NonNull final MediaType mediaType) throws IOException {
        MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());
        InputStream inputStream = null;
        try {
            // Must come before getResponseCode, since output can only be written before the
            // response is requested.
            addBodyIfExists(connection, request, mediaType);

            final int responseCode = connection.getResponseCode();
            // HttpURLConnection returns -1 when the reply is not valid HTTP, leaving no status to
            // report.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            final HttpResponse.Builder builder = new HttpResponse.Builder();
            builder.request(request);
            builder.code(responseCode);
            builder.message(connection.getResponseMessage());

            // The status line appears under a null key and is skipped; for a repeated header only
            // the first listed value is kept.
            final Map<String, List<String>> map = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    builder.addHeader(entry.getKey(), entry.getValue().get(0));
                }
            }

            // Only status 200 reads a body; any other code, including 201 or 204 and all error
            // statuses, gets an empty string body, and the error stream is never read.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            }

            if (inputStream != null) {
                builder.body(convertStreamToString(inputStream));
            } else {
                builder.body("");
            }

            return builder.build();
        } catch (Throwable e) {
            MRGSLog.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } finally {
            // Cleanup errors are logged and swallowed so they never replace the result or the
            // exception from the try block.
            try {
                MRGSStreamUtils.closeSilently(inputStream);
                connection.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * For MULTIPART_FORM the result is the type followed by ";boundary=mrgsclient-<millis>"; other
     * types use their toString unchanged.
     */
    @NonNull
    private String getBodyContentType(@NonNull final MediaType mediaType) {
        if (mediaType == MediaType.MULTIPART_FORM) {
            return mediaType.toString() + ";boundary=" + boundary;
        } else {
            return mediaType.toString();
        }
    }

    /**
     * Only a non-null body switches the connection to output mode and sets Content-Type, so a GET
     * or DELETE without a body sends no Content-Type. A write failure is logged and rethrown, and
     * performRequest wraps it again.
     */
    private void addBodyIfExists(@NonNull final HttpURLConnection connection,
								 @NonNull final HttpRequest request,
                                 @NonNull final MediaType mediaType) throws IOException {
        if (request.body() != null) {
            // Begin POST
            connection.setDoOutput(true);
            connection.addRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType(mediaType));

            try {
                // Write body data
            	final HttpRequest.Body postBody = request.body();
                // Closing the output stream after the body writes itself finishes the upload
                // before the response code is read.
                postBody.writeTo(connection.getOutputStream());
                MRGSStreamUtils.closeSilently(connection.getOutputStream());
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
                throw e;
            }
        }
    }

    /**
     * Reads with the platform default charset; readLine drops line terminators, so "a\nb\n"
     * becomes "ab", and the result is trimmed. Reader and stream are closed on every path.
     */
    private static String convertStreamToString(final InputStream is) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            throw e;
        } finally {
            MRGSStreamUtils.closeSilently(reader);
            MRGSStreamUtils.closeSilently(is);
        }
        return sb.toString().trim();
    }
}
