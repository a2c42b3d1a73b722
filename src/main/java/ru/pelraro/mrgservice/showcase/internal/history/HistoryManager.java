/*
 * Keeps campaign ids as decimal strings in a preferences set, adds one id per shown campaign and
 * reads them back as a sorted list of integers. There is a single instance, reached through
 * getInstance. Its methods are synchronized on it, so a read and an add never interleave.
 */
package ru.pelraro.mrgservice.showcase.internal.history;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.pelraro.mrgservice.MRGService;

/**
 * The ids of the campaigns the showcase screen has shown, kept in the app's preferences; the campaign
 * request sends them so the server can tell what the user has seen.
 */
public final class HistoryManager {

    private static final String PREF_NAME = "mrgs_showcase_history";
    private static final String KEY_SHOWED = "showed";

    private static HistoryManager instance;

    private HistoryManager() {
    }

    @NonNull
    public static synchronized HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }
        return instance;
    }

    /**
     * Looked up from the app context on each call, so no preferences object is held between calls.
     */
    private SharedPreferences preferences() {
        return MRGService.getSharedPreferences(MRGService.getAppContext(), PREF_NAME);
    }

    /** The shown campaign ids, in ascending order. */
    @NonNull
    public synchronized List<Integer> getShowedAdverts() {
        // The TreeSet sorts numerically, so stored "10" and "9" come back as [9, 10].
        Set<Integer> ids = new TreeSet<>();
        for (String id : preferences().getStringSet(KEY_SHOWED, new HashSet<String>())) {
            ids.add(Integer.valueOf(id));
        }
        return new ArrayList<>(ids);
    }

    public synchronized void addShowedAdvert(int campaignId) {
        // The set from getStringSet is copied because Android forbids changing the returned
        // instance; adding an id that is already there leaves the set unchanged.
        Set<String> ids = new HashSet<>(preferences().getStringSet(KEY_SHOWED, new HashSet<String>()));
        ids.add(String.valueOf(campaignId));
        preferences().edit().putStringSet(KEY_SHOWED, ids).apply();
    }
}
