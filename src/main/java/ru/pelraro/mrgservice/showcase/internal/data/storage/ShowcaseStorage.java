/*
 * Stores RollerAds sets as JSON strings in one preferences file and reads them back through
 * RollerAds.fromMRGSMap. The last loaded set is saved together with the time of saving. Each shown
 * set has its own key built from its id. updateStorage should run before any read, so that data
 * written under another version number is cleared first.
 */
package ru.pelraro.mrgservice.showcase.internal.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.showcase.internal.data.RollerAds;

/**
 * Keeps the showcase's sets in the app's preferences: the last loaded set with the time it came,
 * and the last shown set of each id.
 */
public class ShowcaseStorage {

    private static final String PREF_NAME = "mrgs_showcase";
    /** Raised when the stored form changes; older data is dropped by updateStorage. */
    private static final int VERSION = 1;

    private static final String KEY_VERSION = "version";
    private static final String KEY_LAST_LOADED = "last_loaded";
    private static final String KEY_TIMESTAMP = "last_loaded_time";
    /**
     * A shown set with id "7" is kept under "showed_7"; saving another set with the same id
     * replaces it.
     */
    private static final String KEY_SHOWED_PREFIX = "showed_";

    private final SharedPreferences preferences;

    public ShowcaseStorage(@NonNull Context context) {
        this.preferences = MRGService.getSharedPreferences(context, PREF_NAME);
    }

    /** Drops data stored in an older form. */
    public void updateStorage() {
        // A fresh file has no version, so getInt gives 0 and reset runs; it clears nothing and
        // writes 1, and the next call keeps the data.
        if (preferences.getInt(KEY_VERSION, 0) != VERSION) {
            reset();
        }
    }

    @Nullable
    public RollerAds readLastLoadedRollerAds() {
        return read(KEY_LAST_LOADED);
    }

    /** Saves the set as the last loaded one, stamped with the current time. */
    public void saveLastLoadedRollerAds(@NonNull RollerAds rollerAds) {
        // The set and its timestamp go in one edit, so a reader never sees one without the other.
        preferences.edit()
                .putString(KEY_LAST_LOADED, rollerAds.asJsonString())
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply();
    }

    public void clearLastLoadedRollerAds() {
        // Removing the timestamp as well makes readTimestamp fall back to 0.
        preferences.edit().remove(KEY_LAST_LOADED).remove(KEY_TIMESTAMP).apply();
    }

    /** The time the last loaded set came, 0 when there is none. */
    public long readTimestamp() {
        return preferences.getLong(KEY_TIMESTAMP, 0);
    }

    public void saveShowedRollerAds(@Nullable RollerAds rollerAds) {
        if (rollerAds != null) {
            preferences.edit().putString(KEY_SHOWED_PREFIX + rollerAds.getId(), rollerAds.asJsonString()).apply();
        }
    }

    @Nullable
    public RollerAds readShowedRollerAds(@NonNull String id) {
        return read(KEY_SHOWED_PREFIX + id);
    }

    /** Forgets every set. */
    public void reset() {
        // SharedPreferences runs clear before the puts of the same edit whatever their order, so
        // the version survives the wipe.
        preferences.edit().clear().putInt(KEY_VERSION, VERSION).apply();
    }

    @Nullable
    private RollerAds read(@NonNull String key) {
        String json = preferences.getString(key, null);
        // A missing key, or a parse that yields no map, ends in null.
        MRGSMap map = json != null ? MRGSJson.mapWithString(json) : null;
        return map != null ? RollerAds.fromMRGSMap(map) : null;
    }
}
