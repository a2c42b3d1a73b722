/*
 * Supplies a value of type T each time get is called.
 */
package ru.pelraro.mrgservice.internal.functions;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Provider<T> {
    T get();
}
