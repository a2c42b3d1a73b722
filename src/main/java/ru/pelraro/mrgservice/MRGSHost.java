/*
 * Builds the server's endpoint URLs by appending fixed paths to one base URL; the arguments are
 * concatenated as given, with no URL encoding.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

/**
 * The game-services server's URLs. The base URL is a setting of the start (option "host"):
 * config, metrics, events, products and transfer each have a path below it.
 */
public final class MRGSHost {

    private final String baseUrl;

    public MRGSHost(@NonNull String baseUrl) {
        // Only one trailing slash is dropped, so paths don't double it: a base of "srv/" becomes
        // "srv", and getConfig("7") then gives "srv/config/7".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    @NonNull
    public String getConfig(@NonNull String appId) {
        return baseUrl + "/config/" + appId;
    }

    @NonNull
    public String getMetrics(@NonNull String appId) {
        return baseUrl + "/metrics/" + appId;
    }

    /** Endpoint of a tracker channel's events. */
    @NonNull
    public String makeEndpoint(@NonNull String appId, @NonNull String channelName) {
        return baseUrl + "/events/" + appId + "/" + channelName;
    }

    @NonNull
    public String products(@NonNull String appId) {
        return baseUrl + "/products/" + appId;
    }

    /** The user's geo-IP info: {"country": …, "region": …}. */
    @NonNull
    public String geoIp() {
        return baseUrl + "/geoip";
    }

    /** Where MRGSTransferManager's requests for an action go. */
    @NonNull
    public String transfer(@NonNull String action) {
        // The action is appended raw, so "config" gives the base plus "/transfer/config".
        return baseUrl + "/transfer/" + action;
    }
}
