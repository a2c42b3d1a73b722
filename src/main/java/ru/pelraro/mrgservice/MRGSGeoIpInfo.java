/*
 * Immutable value holding the country and region parsed from a JSON object string. The
 * package-private copy method goes through a copy constructor that reuses the same two strings.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about user country and region.
 */

public final class MRGSGeoIpInfo {

    private static final String J_COUNTRY = "country";
    private static final String J_REGION = "region";

    @NonNull
    private final String country;
    @NonNull
    private final String region;

    /**
     * Throws JSONException when the text is not a valid JSON object; how missing keys are filled
     * is left to MRGSJson.optString.
     */
    public MRGSGeoIpInfo(@NonNull String json) throws JSONException {
        final JSONObject jObject = new JSONObject(json);
        country = MRGSJson.optString(jObject, J_COUNTRY);
        region = MRGSJson.optString(jObject, J_REGION);
    }

    /**
     * Returns user country
     */
    @NonNull
    public String getCountry() {
        return country;
    }

    /**
     * Returns user region
     */
    @NonNull
    public String getRegion() {
        return region;
    }

    /**
     * Field-for-field copy used by copy(); since both fields are final strings, the copy always
     * matches the original's content.
     */
    @VisibleForTesting
    MRGSGeoIpInfo(@NonNull MRGSGeoIpInfo original) {
        country = original.country;
        region = original.region;
    }

    @NonNull
    MRGSGeoIpInfo copy() {
        return new MRGSGeoIpInfo(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGeoIpInfo{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
