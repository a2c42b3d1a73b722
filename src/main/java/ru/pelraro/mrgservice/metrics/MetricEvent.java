/*
 * Holds one metric event as five fixed numbers and turns it into the JSON object the server
 * receives. The keys are metricId, value, level, objectId and time, and time is the only long
 * value.
 */
package ru.pelraro.mrgservice.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

/** One metric as the server receives it (see MRGSMetrics.addMetric). */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MetricEvent {

    private final int metricId;
    private final int value;
    private final int level;
    private final int objectId;
    private final long time;

    public MetricEvent(int metricId, int value, int level, int objectId, long time) {
        this.metricId = metricId;
        this.value = value;
        this.level = level;
        this.objectId = objectId;
        this.time = time;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("metricId", metricId)
                .put("value", value)
                .put("level", level)
                .put("objectId", objectId)
                .put("time", time);
    }
}
