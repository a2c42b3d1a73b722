/*
 * Supplies shared no-op Consumer and BiConsumer instances that can be handed out for any argument
 * types.
 */
package ru.pelraro.mrgservice.internal.utils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Consumers {

    private static final Consumer<Object> EMPTY_CONSUMER = new EmptyConsumer();
    private static final BiConsumer<Object, Object> EMPTY_BI_CONSUMER = new EmptyBiConsumer();

    /**
     * Returns the same single instance for every T; the unchecked cast cannot fail in use because
     * accept never reads or casts its argument.
     */
    @SuppressWarnings("unchecked")
    public static <T> Consumer<T> emptyConsumer() {
        return (Consumer<T>) EMPTY_CONSUMER;
    }

    /**
     * Same single shared instance for two arguments; null arguments are accepted and ignored.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return (BiConsumer<T, U>) EMPTY_BI_CONSUMER;
    }

    private Consumers() {
    }

    private static final class EmptyConsumer implements Consumer<Object> {

        @Override
        public void accept(@Nullable final Object value) {
            // Empty blank method.
        }
    }

    private static final class EmptyBiConsumer implements BiConsumer<Object, Object> {

        @Override
        public void accept(@Nullable final Object first, @Nullable final Object second) {
            // Empty blank method.
        }
    }
}
