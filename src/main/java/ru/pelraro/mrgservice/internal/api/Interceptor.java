/*
 * Defines one step of the request chain; an implementation either answers directly or calls
 * chain.proceed to get the next step's response.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/** One step of RestClient's chain; the last one (CallServerInterceptor) talks to the server. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Interceptor {
    HttpResponse intercept(@NonNull Chain chain) throws IOException;
}
