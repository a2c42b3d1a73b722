/*
 * Gives each interceptor the current request, the connect and read timeouts, and proceed, which
 * passes a request, possibly changed, on to the next interceptor and returns that interceptor's
 * response.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/** What an interceptor sees of the call: the request, the timeouts, and the rest of the chain. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Chain {

    @NonNull
    HttpRequest request();

    int connectTimeoutMillis();

    int readTimeoutMillis();

    @NonNull
    HttpResponse proceed(@NonNull HttpRequest request) throws IOException;
}
