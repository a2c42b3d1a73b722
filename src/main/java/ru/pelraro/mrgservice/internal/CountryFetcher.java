/*
 * Fetches the user's country and region without blocking the caller. fetchCountry runs the
 * blocking fetch on a background thread, then moves back to the UI thread to call the consumer.
 * Every failure inside fetch ends as a logged error and a null country, so the consumer is always
 * called exactly once.
 */
package ru.pelraro.mrgservice.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSGeoIpInfo;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Asks the game-services server for the user's geo-IP info (a GET of the host's geo-IP URL that
 * answers {"country": …, "region": …}) and hands the country on the main thread to the consumer;
 * null when the request fails or the answer can not be parsed.
 */
public final class CountryFetcher {

    public static void fetchCountry(@NonNull final Consumer<Country> consumer) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final Country country = fetch();
                // The country is captured in a final local variable so the UI-thread runnable can
                // pass it on; it may be null.
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        consumer.accept(country);
                    }
                });
            }
        });
    }

    @Nullable
    private static Country fetch() {
        try {
            HttpRequest request = new HttpRequest.Builder().url(MRGService.getMRGSHost().geoIp()).build();
            // execute runs the call synchronously, which is why this method is only ever reached
            // from the background runnable.
            HttpResponse response = TransferManager.getClient().newCall(request).execute();
            // A non-2xx status returns null without parsing, so an error page is never read as
            // geo-IP data.
            if (!response.isSuccessful()) {
                MRGSLog.error("CountryFetcher geo-IP request failed: HTTP " + response.code());
                return null;
            }
            MRGSGeoIpInfo info = new MRGSGeoIpInfo(response.body());
            return new Country(info.getCountry(), info.getRegion());
        } catch (Exception e) {
            MRGSLog.error("CountryFetcher can not fetch the geo-IP info", e);
            return null;
        }
    }

    private CountryFetcher() {
    }
}
