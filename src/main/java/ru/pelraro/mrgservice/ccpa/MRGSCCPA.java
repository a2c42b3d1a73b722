/*
 * Defines the public CCPA entry point: a lazily created, process-wide singleton plus abstract
 * operations for the region flag and the user's sharing preference. The first
 * getInstance(Activity) call builds the one implementation, and the no-argument getInstance only
 * reads the stored field without creating anything.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class MRGSCCPA {

    /**
     * The two allowed preference values. CCPAPreference limits annotated ints to them at lint time
     * only, because its retention is SOURCE.
     */
    public static final int USER_PREFERENCE_SHARE = 0;
    public static final int USER_PREFERENCE_NOT_SHARING = 1;

    @IntDef(value = {USER_PREFERENCE_SHARE, USER_PREFERENCE_NOT_SHARING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CCPAPreference {}

    private static volatile MRGSCCPA instance;

    @NonNull
    public static MRGSCCPA getInstance(@NonNull Activity activity) {
        // Double-checked locking: the volatile field is read outside the lock and again inside it,
        // so concurrent first calls build only one instance. The Activity passed to any later call
        // is ignored.
        MRGSCCPA result = instance;
        if (result == null) {
            synchronized (MRGSCCPA.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSCCPAImpl(activity);
                }
            }
        }
        return result;
    }

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static MRGSCCPA getInstance() {
        return instance;
    }

    public abstract boolean isUnderCCPA();

    @CCPAPreference
    public abstract int getCCPAUserPreference();

    public abstract void setCCPAUserPreference(@CCPAPreference int preference);

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract void fetchCountryIfNeeded();

}
