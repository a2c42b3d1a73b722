/*
 * Singleton holding the signed-in user's id in a volatile field, so a value set on one thread is
 * seen by readers on others; readers get it wrapped in an Optional, which is empty when signed
 * out.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.utils.optional.Optional;

/** The game's signed-in user. */
public final class MRGSUsers {

    private static final MRGSUsers INSTANCE = new MRGSUsers();

    @Nullable
    private volatile String currentUserId;

    @NonNull
    public static MRGSUsers instance() {
        return INSTANCE;
    }

    /** Set by the game when its user signs in; null when the user signs out. */
    public void setCurrentUserId(@Nullable String userId) {
        currentUserId = userId;
    }

    @NonNull
    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}
