/*
 * Converts JSON text into MRGSMap trees. Objects become MRGSMaps, arrays become Lists, and
 * JSONObject.NULL becomes Java null. Other values stay as org.json yields them. Parse errors are
 * logged and turn into a null result.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MRGSJson {

    /** Parses a JSON object into an MRGSMap; null for null, empty or malformed text. */
    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            // A top-level array, or any text that is not an object, throws JSONException and ends
            // as null.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson can not parse: " + json, e);
            return null;
        }
    }

    /** The string under the key; "" when the key is missing or null. */
    @NonNull
    public static String optString(@NonNull JSONObject json, @NonNull String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so {"a":null} gives
        // "" rather than the text "null".
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    private static MRGSMap toMap(JSONObject json) throws JSONException {
        MRGSMap map = new MRGSMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Keys whose JSON value is null stay in the map with a null value, so containsKey is true
        // while get returns null.
        return value == JSONObject.NULL ? null : value;
    }

    private MRGSJson() {
    }
}
