/*
 * A holder that is empty exactly when its value is null. All empty results share one instance. of
 * and get enforce the null rules at run time rather than relying on annotations alone.
 */
package ru.pelraro.mrgservice.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> empty() {
        // The unchecked cast can't go wrong, because EMPTY holds no value of any type.
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        // The @NonNull annotation doesn't stop a null at run time, so it is checked here.
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        // Returns other as given, which may itself be null.
        return value != null ? value : other;
    }

    @NonNull
    @Override
    public String toString() {
        return value != null ? "Optional[" + value + "]" : "Optional.empty";
    }
}
