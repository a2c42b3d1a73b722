/*
 * Builds the signed payment link that the billing web page is opened with, and looks up a MY.GAMES
 * access token from a credentials provider found by reflection. makeMarketLink copies the query
 * parameters of the product's market URL and adds the values from the activity's extras bundle. It
 * then adds a Unix timestamp, encodes the whole set and appends an MD5 hash over the encoded
 * string, so the link is only valid with exactly these parameter values.
 */
package ru.pelraro.mrgservice.mygames;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSReflection;
import ru.pelraro.mrgservice.internal.functions.Provider;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BillingUtils {

    private static final String NETWORK_MY_GAMES = "mygames";

    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";

    /**
     * Looked up by name so that this module works whether or not the provider class is on the
     * classpath.
     */
    private static final String SOCIALS_PROVIDER = "ru.pelraro.mrgservice.internal.CredentialsProvider";

    /**
     * Returns the token of the first credentials entry whose "network" value is "mygames". Returns
     * null if the provider class is absent, the instance is null, no entry matches, or any
     * Throwable is raised during reflection, casting or iteration.
     */
    @Nullable
    public static String retrieveMyGamesAuthToken() {
        try {
            if (!MRGSReflection.isClassExists(SOCIALS_PROVIDER)) {
                return null;
            }

            Provider<List<Map<String, String>>> credentials =
                    (Provider<List<Map<String, String>>>) MRGSReflection
                            .createDeclaredInstance(SOCIALS_PROVIDER).getOriginalInstance();

            if (credentials == null) {
                return null;
            }

            // Entries are checked in list order, so with two "mygames" entries only the first
            // one's token is returned.
            for (Map<String, String> authType : credentials.get()) {
                if (NETWORK_MY_GAMES.equals(authType.get(J_NETWORK))) {
                    return authType.get(J_TOKEN);
                }
            }
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * Expects the bundle built by MyGamesBillingActivity.launchBilling, whose market URL comes
     * from Product.getMarketLink.
     */
    @NonNull
    static String makeMarketLink(@NonNull Bundle extras) {
        final String marketUrl = extras.getString(MyGamesBillingActivity.EXTRA_MARKET_URL);
        final String appId = extras.getString(MyGamesBillingActivity.EXTRA_APP_ID);
        final String userId = extras.getString(MyGamesBillingActivity.EXTRA_USER_ID);
        final String developerPayload = extras.getString(MyGamesBillingActivity.EXTRA_DEVELOPER_PAYLOAD);
        final String myGamesAuthToken = extras.getString(MyGamesBillingActivity.EXTRA_MYGAMES_AUTH_TOKEN);
        final String deviceId = extras.getString(MyGamesBillingActivity.EXTRA_DEVICE_ID);
        final String country = extras.getString(MyGamesBillingActivity.EXTRA_COUNTRY);
        final String language = extras.getString(MyGamesBillingActivity.EXTRA_LANGUAGE);
        final String appVersionName = extras.getString(MyGamesBillingActivity.EXTRA_APP_VERSION_NAME);
        final String appVersionCode = extras.getString(MyGamesBillingActivity.EXTRA_APP_VERSION_CODE);

        final Uri uri = Uri.parse(marketUrl);
        final MRGSMap params = new MRGSMap();

        // The URL's own query parameters go into the map first, and the fixed and optional fields
        // are put after them.
        for (String key : uri.getQueryParameterNames()) {
            params.put(key, uri.getQueryParameter(key));
        }

        params.put("appId", appId);
        params.put("userId", userId);
        params.put("platform", "Android");

        // Each optional field below is sent only when it is non-empty, so a missing or empty extra
        // adds no key at all rather than an empty value.
        if (MRGSStringUtils.isNotEmpty(developerPayload)) {
            params.put("developerPayload", developerPayload);
        }

        if (MRGSStringUtils.isNotEmpty(myGamesAuthToken)) {
            params.put("mygamesAccessToken", myGamesAuthToken);
        }

        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            params.put("deviceId", deviceId);
        }

        if (MRGSStringUtils.isNotEmpty(country)) {
            params.put("country", country);
        }

        if (MRGSStringUtils.isNotEmpty(language)) {
            params.put("language", language);
        }

        if (MRGSStringUtils.isNotEmpty(appVersionName)) {
            params.put("appVersion", appVersionName);
        }

        if (MRGSStringUtils.isNotEmpty(appVersionCode)) {
            params.put("appBuild", appVersionCode);
        }

        // The timestamp changes on every call, so two links built from the same extras differ in
        // both "t" and the hash.
        params.put("t", MRGS.timeUnix());

        final String data = MRGS.formatForHTTP(params, null);
        final String hash = getHash(data);

        // The original query is dropped and replaced by the re-encoded one, so the hash covers
        // every parameter that is sent. For example, "base?x=1" becomes "base?" followed by the
        // encoded data, then "&hash=" and the hash.
        return marketUrl.split("\\?")[0] + "?" + data + "&hash=" + hash;
    }

    /**
     * Hashes the encoded query joined by "&" with the value from MRGSDefine.show_encript_string
     * and the application's app secret, in that order. Changing the order or the separator changes
     * the hash.
     */
    @NonNull
    private static String getHash(String str) {
        return MRGS.md5(String.format("%s&%s&%s", str, MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT),
                MRGSApplication.instance().getAppSecret()));
    }
}
