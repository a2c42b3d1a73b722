/*
 * Persists three CCPA values in one named preferences file: the region flag, the sharing
 * preference and whether external SDKs were disabled. Each accessor fetches the preferences object
 * anew through MRGService, and writes go through apply(), so this class caches nothing itself.
 * Missing keys fall back to the defaults declared below, which is what clear() relies on.
 */
package ru.pelraro.mrgservice.ccpa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.ccpa.MRGSCCPA.CCPAPreference;

class MRGSCCPAState {

    private static final String PREF_NAME = "mrgsccpa";

    private static final String UNDER_CCPA_KEY = "is_under_ccpa";
    private static final boolean UNDER_CCPA_DEFAULT = false;

    private static final String CCPA_USER_PREFERENCE_KEY = "ccpa_user_preference";
    private static final int CCPA_USER_PREFERENCE_DEFAULT = MRGSCCPA.USER_PREFERENCE_SHARE;

    private static final String HAS_DISABLE_EXTERNAL_SDK_KEY = "has_disabled_external_sdks";
    private static final boolean HAS_DISABLE_EXTERNAL_SDK_DEFAULT = false;

    @NonNull
    private final Context context;

    MRGSCCPAState(@NonNull Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return MRGService.getSharedPreferences(context, PREF_NAME);
    }

    @SuppressLint("ApplySharedPref")
    boolean isUnderCCPA() {
        return getPrefs().getBoolean(UNDER_CCPA_KEY, UNDER_CCPA_DEFAULT);
    }

    @SuppressLint("ApplySharedPref")
    void setUnderCCPA(boolean state) {
        getPrefs().edit().putBoolean(UNDER_CCPA_KEY, state).apply();
    }

    @CCPAPreference
    @SuppressLint("ApplySharedPref")
    int getCCPAPreference() {
        return getPrefs().getInt(CCPA_USER_PREFERENCE_KEY, CCPA_USER_PREFERENCE_DEFAULT);
    }

    @SuppressLint("ApplySharedPref")
    void setCCPAPreference(@CCPAPreference int preference) {
        getPrefs().edit()
                .putInt(CCPA_USER_PREFERENCE_KEY, correctPreference(preference))
                .apply();
    }

    @SuppressLint("ApplySharedPref")
    boolean hasDisabledExternalSDKs() {
        return getPrefs().getBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, HAS_DISABLE_EXTERNAL_SDK_DEFAULT);
    }

    @SuppressLint("ApplySharedPref")
    void setDisabledExternalSDKs(boolean state) {
        getPrefs().edit().putBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, state).apply();
    }

    @SuppressLint("ApplySharedPref")
    void clear() {
        // Removes all three keys at once. Afterwards, reads return false, SHARE and false.
        getPrefs().edit().clear().apply();
    }

    @CCPAPreference
    private int correctPreference(@CCPAPreference int preference) {
        if (preference < MRGSCCPA.USER_PREFERENCE_SHARE || preference > MRGSCCPA.USER_PREFERENCE_NOT_SHARING) {
            return MRGSCCPA.USER_PREFERENCE_SHARE;
        }
        return preference;
    }

}
