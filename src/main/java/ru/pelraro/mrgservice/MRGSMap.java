/*
 * HashMap subclass used as the data tree for requests and answers; it adds a lookup by key path
 * and serialisation to JSON text.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A string-keyed map of request and answer data; nested objects are MRGSMaps, arrays are lists
 * (see MRGSJson.mapWithString).
 */
public class MRGSMap extends HashMap<String, Object> {

    public MRGSMap() {
    }

    @Nullable
    public Object valueForKey(@NonNull String key) {
        return get(key);
    }

    /** Walks nested maps by the keys given; null when a step is missing or not a map. */
    @Nullable
    public Object getFromPath(@NonNull String... path) {
        // Starts at this map: getFromPath("params", "GET", "action") returns
        // this.params.GET.action, and a call with no keys returns the map itself.
        Object current = this;
        for (String key : path) {
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            current = ((MRGSMap) current).get(key);
        }
        return current;
    }

    @NonNull
    public String asJsonString() {
        // Serialises through org.json's JSONObject(Map) constructor.
        return new JSONObject(this).toString();
    }
}
