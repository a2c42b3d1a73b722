/*
 * Builds the request for one test campaign in the same shape as the live request, with campaignId
 * in place of the user agent in the POST body.
 */
package ru.pelraro.mrgservice.showcase.internal.requests;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.showcase.internal.history.WatchHistory;

/**
 * The request for one test campaign set by its id (action iuas_test_campaign).
 */
public final class RollerAdsTestRequest {

    private RollerAdsTestRequest() {
    }

    @NonNull
    public static MRGSMap newRequest(int campaignId, @NonNull WatchHistory history) {
        MRGSMap post = new MRGSMap();
        post.put("campaignId", campaignId);
        return RollerAdsRequest.build("iuas_test_campaign", post, history);
    }
}
