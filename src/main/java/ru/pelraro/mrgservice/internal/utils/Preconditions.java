/*
 * Argument checks that throw at once on bad input and otherwise return that input, so a check can
 * wrap an assignment.
 */
package ru.pelraro.mrgservice.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Preconditions {

    /**
     * Throws IllegalArgumentException when MRGSStringUtils.isEmpty reports the value empty. The
     * message goes through String.valueOf, so a null message becomes "null".
     */
    @NonNull
	public static <T extends CharSequence> T checkStringNotEmpty(@Nullable final T string,
                                                                 @Nullable final Object message) {
		if (MRGSStringUtils.isEmpty(string)) {
			throw new IllegalArgumentException(String.valueOf(message));
		}
		return string;
	}

    /**
     * Throws NullPointerException, not IllegalArgumentException, for a null reference.
     */
    @NonNull
	public static <T> T checkNotNull(@Nullable final T reference,
                                     @Nullable final Object message) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(message));
		}
		return reference;
	}

    private Preconditions() {
    }
}
