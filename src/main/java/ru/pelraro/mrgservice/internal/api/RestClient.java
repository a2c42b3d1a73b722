/*
 * Runs each HTTP request through an ordered list of interceptors on the calling thread. newCall
 * wraps the request, and execute starts a chain at index 0. Each proceed hands the request to the
 * interceptor at its index, together with a chain one step further on. The only interceptor is
 * CallServerInterceptor, which must answer itself. Every step reports the same fixed 30-second
 * connect and read timeouts.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Sends a request through the interceptor chain, whose last step (CallServerInterceptor) makes the
 * HTTP call.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RestClient {

    private static final int CONNECT_TIMEOUT_MILLIS = 30_000;
    private static final int READ_TIMEOUT_MILLIS = 30_000;

    /**
     * The order of this list is the order of the chain; the step that talks to the server must
     * come last, because nothing after it can answer.
     */
    private final List<Interceptor> interceptors =
            Collections.<Interceptor>singletonList(new CallServerInterceptor());

    @NonNull
    public Call newCall(@NonNull HttpRequest request) {
        return new Call(request);
    }

    public final class Call {

        private final HttpRequest request;

        private Call(HttpRequest request) {
            this.request = request;
        }

        /** Runs the call on the calling thread. */
        @NonNull
        public HttpResponse execute() throws IOException {
            // The request is given both to the chain and to proceed: the first answers request()
            // at step 0, the second is what is sent on.
            return new RealChain(0, request).proceed(request);
        }
    }

    private final class RealChain implements Chain {

        private final int index;
        private final HttpRequest request;

        RealChain(int index, HttpRequest request) {
            this.index = index;
            this.request = request;
        }

        @NonNull
        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public int connectTimeoutMillis() {
            return CONNECT_TIMEOUT_MILLIS;
        }

        @Override
        public int readTimeoutMillis() {
            return READ_TIMEOUT_MILLIS;
        }

        @NonNull
        @Override
        public HttpResponse proceed(@NonNull HttpRequest request) throws IOException {
            // Reached only when the last interceptor calls proceed itself. With the single
            // interceptor here, step 0 calls CallServerInterceptor with a chain at index 1, and a
            // proceed from there would find 1 >= 1 and throw.
            if (index >= interceptors.size()) {
                throw new IOException("No interceptor answered " + request);
            }
            return interceptors.get(index).intercept(new RealChain(index + 1, request));
        }
    }
}
