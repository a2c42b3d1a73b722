/*
 * Looks up, by name, classes that may be absent at runtime and builds them reflectively. The
 * result is wrapped so that callers check getOriginalInstance for null instead of catching
 * exceptions.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;

/** Reaches classes that may be absent from the app. */
public final class MRGSReflection {

    @Nullable
    private final Object instance;

    private MRGSReflection(@Nullable Object instance) {
        this.instance = instance;
    }

    public static boolean isClassExists(@NonNull String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Creates the class through its declared no-argument constructor, even a private one. */
    @NonNull
    public static MRGSReflection createDeclaredInstance(@NonNull String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return new MRGSReflection(constructor.newInstance());
        } catch (Exception | LinkageError e) {
            MRGSLog.error("MRGSReflection can not create " + className, e);
            return new MRGSReflection(null);
        }
    }

    @Nullable
    public Object getOriginalInstance() {
        return instance;
    }
}
