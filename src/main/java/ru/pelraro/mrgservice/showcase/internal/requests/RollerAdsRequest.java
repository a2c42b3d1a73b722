/*
 * Builds the request map the showcase sends: the action goes under GET, the body fields plus the
 * watch history go under POST, and SENDING_PARAMS carries showcase=true. The test request reuses
 * build with its own action and body.
 */
package ru.pelraro.mrgservice.showcase.internal.requests;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.showcase.internal.history.WatchHistory;

/**
 * The request for the live campaigns (action iuas_check_campaign), marked as a showcase request.
 */
public final class RollerAdsRequest {

    static final String ACTION = "iuas_check_campaign";

    private RollerAdsRequest() {
    }

    @NonNull
    public static MRGSMap newRequest(@NonNull String userAgent, @NonNull WatchHistory history) {
        MRGSMap post = new MRGSMap();
        post.put("userAgent", userAgent);
        return build(ACTION, post, history);
    }

    @NonNull
    static MRGSMap build(@NonNull String action, @NonNull MRGSMap post, @NonNull WatchHistory history) {
        // The history is added to the caller's own post map, so that map is changed by this call.
        post.put("history", history.asList());

        MRGSMap get = new MRGSMap();
        get.put("action", action);

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("showcase", true);

        MRGSMap params = new MRGSMap();
        params.put("GET", get);
        params.put("POST", post);

        // For newRequest the result is {params: {GET: {action: iuas_check_campaign}, POST:
        // {userAgent, history}}, SENDING_PARAMS: {showcase: true}}.
        MRGSMap request = new MRGSMap();
        request.put("params", params);
        request.put("SENDING_PARAMS", sendingParams);
        return request;
    }
}
