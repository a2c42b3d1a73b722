/*
 * An action on two values; it has one method, so a lambda can implement it.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
