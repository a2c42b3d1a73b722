/*
 * Holds its own copy of the shown campaign ids, so later changes to the source list don't reach a
 * request built from it. It hands the ids out as a fresh list on each call.
 */
package ru.pelraro.mrgservice.showcase.internal.history;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch history as the campaign request carries it: the shown campaign ids.
 */
public final class WatchHistory {

    private final List<Integer> campaignIds;

    private WatchHistory(List<Integer> campaignIds) {
        this.campaignIds = campaignIds;
    }

    @NonNull
    public static WatchHistory from(@NonNull List<Integer> showedAdverts) {
        return new WatchHistory(new ArrayList<>(showedAdverts));
    }

    @NonNull
    public ArrayList<Object> asList() {
        return new ArrayList<Object>(campaignIds);
    }
}
