/*
 * An action on one value; it has one method, so a lambda can implement it.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Consumer<T> {
    void accept(T value);
}
