/*
 * Exposes the project's remote config through a lazily created singleton whose work is done by
 * RemoteConfigImpl. Callers check hasConfig or read getConfig or getLatestConfig, and they
 * register OnUpdateConfigListener to hear when updateConfig brings in a new config from the
 * server.
 */
package ru.pelraro.mrgservice.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The project's config from the game-services server, kept on disk between starts.
 */
public abstract class MRGSRemoteConfig {

    protected static final String TAG = "MRGSRemoteConfig";

    private static volatile MRGSRemoteConfig instance;

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }

    @NonNull
    public static MRGSRemoteConfig getInstance() {
        // Double-checked locking: the volatile field is read once into a local variable, and the
        // lock is taken only while no instance exists. Two threads racing on the first call
        // therefore still end up with one RemoteConfigImpl.
        MRGSRemoteConfig result = instance;
        if (result == null) {
            synchronized (MRGSRemoteConfig.class) {
                // Read again under the lock, because another thread may have created the instance
                // between the first check and the point where this thread took the lock.
                result = instance;
                if (result == null) {
                    instance = result = new RemoteConfigImpl();
                }
            }
        }
        return result;
    }

    public abstract boolean hasConfig();

    @Nullable
    public abstract MRGSConfig getConfig();

    /** The config got from the server, else the one kept on disk. */
    @Nullable
    public abstract MRGSConfig getLatestConfig();

    public abstract void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener);

    public abstract boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener);

    /** Asks the server for the config; listeners hear of it when it comes. */
    public abstract void updateConfig();
}
