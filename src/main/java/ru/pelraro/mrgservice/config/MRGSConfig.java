/*
 * Parses one remote-configuration JSON object into an immutable set of settings. Each field is
 * read leniently with JSONObject's opt methods, so absent or mistyped keys yield defaults instead
 * of exceptions. The nested showcase object, if present, becomes a ShowcaseConfig. The
 * re-serialized source JSON is kept so the configuration can be stored and parsed again later.
 */
package ru.pelraro.mrgservice.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class MRGSConfig {
    // Default value: June 10, 2020 00:00 (UTC+3), in seconds since 1970
    static final int DEFAULT_GDPR_DATE = 1591736400;
    /**
     * The version falls back to the same number as the date when its key is absent.
     */
    static final int DEFAULT_GDPR_VERSION = 1591736400;

    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_MY_TRACKER_SDK = "mytrackerSDK";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_TEST_PROJECT = "testProject";
    private static final String J_SHOWCASE = "showcase";

    private final String bundleId;
    private final String externId;
    private final int gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final String myTrackerApiKey;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;

    @Nullable
    private final ShowcaseConfig showcaseConfig;

    /**
     * Produced by json.toString(), so it is the parsed object re-serialized, not the exact
     * received text. RemoteConfigStorage writes it and rebuilds the config from it.
     */
    private final String originalJson;

    private MRGSConfig(@NonNull JSONObject json) {
        // Missing string keys give an empty string, missing int keys give 0 and a missing boolean
        // gives false.
        bundleId = json.optString(J_BUNDLE_ID);
        externId = json.optString(J_EXTERN_ID);
        gdprDate = json.optInt(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        gdprVersion = json.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // Only a value read as 1 enables this; 0, 2 or an absent key give false.
        shouldUseLocaleForMyGames = json.optInt(J_MY_GAMES_LOCALE) == 1;
        myTrackerApiKey = json.optString(J_MY_TRACKER_SDK);
        platformNum = json.optInt(J_PLATFORM_NUM);
        platformTitle = json.optString(J_PLATFORM_TITLE);
        isTestProject = json.optBoolean(J_TEST_PROJECT);
        
        // An absent or non-object value gives null, so getShowcaseConfig() may return null.
        JSONObject showcaseJson = json.optJSONObject(J_SHOWCASE);
        showcaseConfig = showcaseJson != null ? ShowcaseConfig.from(showcaseJson) : null;

        originalJson = json.toString();
    }

    @NonNull
    static MRGSConfig from(@NonNull JSONObject json) {
        return new MRGSConfig(json);
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public int getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public String getMyTrackerApiKey() {
        return myTrackerApiKey;
    }

    public int getPlatformNum() {
        return platformNum;
    }

    public String getPlatformTitle() {
        return platformTitle;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    @Nullable
    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", myTrackerApiKey='" + myTrackerApiKey + '\'' +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + isTestProject +
                ", showcaseConfig=" + showcaseConfig +
                ", originalJson='" + originalJson + '\'' +
                '}';
    }

}
