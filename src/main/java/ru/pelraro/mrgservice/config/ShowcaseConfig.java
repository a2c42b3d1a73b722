/*
 * Reads the showcase section of the remote configuration, where only a hideHeader value of 1 makes
 * shouldHideHeader() true; 0, any other number or a missing key give false.
 */
package ru.pelraro.mrgservice.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class ShowcaseConfig {

    private static final String J_HIDE_HEADER = "hideHeader";

    private final boolean hideHeader;

    private ShowcaseConfig(@NonNull JSONObject jsonObject) {
        hideHeader = jsonObject.optInt(J_HIDE_HEADER, 0) == 1;
    }

    @NonNull
    static ShowcaseConfig from(@NonNull JSONObject json) {
        return new ShowcaseConfig(json);
    }


    public boolean shouldHideHeader() {
        return hideHeader;
    }

    @NonNull
    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                '}';
    }

}
