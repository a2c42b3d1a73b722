/*
 * Reports the closing of a showcase screen as one metric, turning the set's string id into the
 * number the metric carries.
 */
package ru.pelraro.mrgservice.showcase.internal.metrics;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSMetrics;

/**
 * The showcase's metrics, sent through the game-services metrics queue.
 */
public final class AdsMetrics {

    /** The showcase's metric id (the billing's is -2). */
    private static final int METRIC_SHOWCASE = -3;
    private static final int LEVEL_CLOSED = 1;

    private AdsMetrics() {
    }

    /** The showcase screen of the set with this id was closed; a non-numeric id is sent as 0. */
    public static void appWasClosed(@NonNull String rollerAdsId) {
        int objectId;
        try {
            // For example, "42" is sent as 42, while "abc", or "99999999999" which overflows int,
            // fails to parse and is sent as 0.
            objectId = Integer.parseInt(rollerAdsId);
        } catch (NumberFormatException e) {
            objectId = 0;
        }
        MRGSMetrics.addMetric(METRIC_SHOWCASE, 1, LEVEL_CLOSED, objectId);
    }
}
