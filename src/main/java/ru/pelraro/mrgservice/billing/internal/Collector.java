/*
 * Declares the callback contract for a result that may take several requests to gather; the
 * collector delivers exactly one outcome, either a success with the result or a failure with an
 * MRGSError.
 */
package ru.pelraro.mrgservice.billing.internal;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Gathers a result, possibly over several requests, and hands it to the callback once.
 */
public interface Collector<T> {

    void collect(@NonNull ResultCallback<T> callback);

    interface ResultCallback<T> {

        void onSuccess(@NonNull T result);

        void onFailed(@NonNull MRGSError error);
    }
}
