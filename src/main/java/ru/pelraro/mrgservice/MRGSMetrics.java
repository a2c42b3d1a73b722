/*
 * Wraps one metric reading with the current Unix time into a MetricEvent and sends it alone
 * through the server API; throws IllegalStateException before MRGService is started.
 */
package ru.pelraro.mrgservice;

import java.util.Collections;

import ru.pelraro.mrgservice.metrics.MetricEvent;

/** Metrics of the game-services parts, posted to the server's metrics URL. */
public final class MRGSMetrics {

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MetricEvent event = new MetricEvent(metricId, value, level, objectId, MRGS.timeUnix());
        TransferManager.serviceApi().metrics(Collections.singletonList(event));
    }

    private MRGSMetrics() {
    }
}
