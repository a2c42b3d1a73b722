/*
 * Lists the game-services calls that go through the transfer queue: fetching the config, sending
 * metric events, and sending tracker events on a named channel.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;

import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/** The game-services server's calls that go through the transfer queue. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGServiceApi {

    void config();

    void metrics(@NonNull List<MetricEvent> events);

    void events(@NonNull String channelName, @NonNull List<MRGSTrackerEvent> events);
}
