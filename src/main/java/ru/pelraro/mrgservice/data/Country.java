package ru.pelraro.mrgservice.data;

import androidx.annotation.NonNull;

/** The user's country and region, as the server's geo-IP info gives them. */
public final class Country {

    @NonNull
    public final String country;
    @NonNull
    public final String region;

    public Country(@NonNull String country, @NonNull String region) {
        this.country = country;
        this.region = region;
    }
}
