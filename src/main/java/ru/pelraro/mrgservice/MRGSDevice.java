/*
 * Gives a process-wide singleton that reports the default locale's country and language, and a
 * per-install random id. The id is created on the first request and stored in a private
 * preferences file, so later calls and later launches get the same value.
 */
package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.UUID;

/** The device's id, country and language. */
public final class MRGSDevice {

    private static final MRGSDevice INSTANCE = new MRGSDevice();
    private static final String PREFS = "mrgsdevice";
    private static final String KEY_OPEN_UDID = "open_udid";

    public interface CallbackOpenUDID {
        void result(String deviceId);
    }

    @NonNull
    public static MRGSDevice instance() {
        return INSTANCE;
    }

    /** Hands the device id to the callback: made once at random, then kept in the preferences. */
    public void getOpenUDID(@NonNull CallbackOpenUDID callback) {
        String id;
        // Synchronized so that two first calls can't each make and store a different UUID. apply()
        // writes to disk later, but the in-memory preferences already hold the new value.
        synchronized (this) {
            // Throws IllegalStateException before MRGService is started, because getAppContext
            // goes through MRGService.instance().
            SharedPreferences prefs = MRGService.getSharedPreferences(MRGService.getAppContext(), PREFS);
            id = prefs.getString(KEY_OPEN_UDID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_OPEN_UDID, id).apply();
            }
        }
        // The callback runs synchronously on the calling thread, after the lock is released.
        callback.result(id);
    }

    @NonNull
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @NonNull
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
