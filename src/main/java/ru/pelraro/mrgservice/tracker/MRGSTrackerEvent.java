/*
 * Holds one event's name, parameters and time, and writes them as a JSON object with the keys
 * event, time and params.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSMap;

/** One event of a tracker channel (sent with MRGServiceApi.events). */
public final class MRGSTrackerEvent {

    private final String name;
    private final MRGSMap params;
    private final long time;

    public MRGSTrackerEvent(@NonNull String name, @NonNull MRGSMap params, long time) {
        this.name = name;
        this.params = params;
        this.time = time;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // The params map is turned into its JSON string and parsed back, so a string that isn't a
        // valid JSON object ends in JSONException.
        return new JSONObject()
                .put("event", name)
                .put("time", time)
                .put("params", new JSONObject(params.asJsonString()));
    }
}
