/*
 * Keeps CCPA state in persistent storage and forwards the user's choice to the privacy mediator.
 * The constructor and every preference change run updateMediator, which disables data sharing for
 * NOT_SHARING and re-enables it only if an earlier disable was recorded. fetchCountryIfNeeded asks
 * for the country asynchronously and marks the user as under CCPA when the answer is a US/CA pair.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.CountryFetcher;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSCCPAImpl extends MRGSCCPA {

    private static final String CCPA_REQUIRED_COUNTRY = "US";
    private static final String CCPA_REQUIRED_REGION = "CA";

    @NonNull
    private final PrivacyMediator mediator;
    @NonNull
    private final MRGSCCPAState state;

    public MRGSCCPAImpl(@NonNull Activity activity) {
        state = new MRGSCCPAState(activity);
        mediator = new PrivacyMediator(activity);
        // Applies a preference stored in an earlier session as soon as the object exists.
        updateMediator();
    }

    /**
     * With the default SHARE and no recorded disable, neither mediator call runs. preventShareData
     * is repeated on each call while the preference is NOT_SHARING.
     */
    private void updateMediator() {
        if (getCCPAUserPreference() == USER_PREFERENCE_NOT_SHARING) {
            Log.v("MRGSGDPR", "Disabling all external SDKs CCPA settings");

            state.setDisabledExternalSDKs(true);
            mediator.preventShareData();
        } else if (state.hasDisabledExternalSDKs()) {
            Log.v("MRGSGDPR", "Enabling all external SDKs CCPA settings");

            state.setDisabledExternalSDKs(false);
            mediator.allowShareData();
        }
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    @Override
    @CCPAPreference
    public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    @Override
    public void setCCPAUserPreference(@CCPAPreference int preference) {
        state.setCCPAPreference(preference);
        updateMediator();
    }

    @Override
    public void fetchCountryIfNeeded() {
        // Once the flag is true, no further fetch happens, so it stays set until reset clears the
        // stored state.
        if (!isUnderCCPA()) {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country country) {
                    onCountryChanged(country);
                }
            });
        } else {
            Log.v("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    /**
     * A null country leaves the stored flag unchanged. A non-null one overwrites it, so a later
     * non-Californian answer sets it back to false.
     */
    public void onCountryChanged(@Nullable Country country) {
        if (country != null) {
            Log.v("MRGSGDPR", String.format("Received country and region info for CCPA - country: %s, region: %s",
                    country.country, country.region));

            state.setUnderCCPA(isCalifornia(country));
        }
    }

    /**
     * Both parts must match case-insensitively: "us"/"ca" gives true, "US"/"NY" gives false, and a
     * null field compares unequal.
     */
    private boolean isCalifornia(@NonNull Country country) {
        return CCPA_REQUIRED_COUNTRY.equalsIgnoreCase(country.country) &&
                CCPA_REQUIRED_REGION.equalsIgnoreCase(country.region);
    }

    public void reset() {
        // Clears every stored key, so the preference and region flag fall back to their defaults.
        // The disabled flag is kept, so the re-evaluated mediator re-allows sharing after a disable.
        boolean disabled = state.hasDisabledExternalSDKs();
        state.clear();
        state.setDisabledExternalSDKs(disabled);
        updateMediator();
    }

}
