/*
 * Holds the fixed set of values for one purchase. A product, an app id and a user id are required.
 * A payload, an auth token, a device id, a country, a language and app-version strings are
 * optional. Callers get a Builder from newBuilder, call its setters in any order, and then call
 * build. build checks the required values and the payload size, then copies every field into a new
 * instance. Getters return those copied references, and the fields are final, so the instance
 * never changes after build returns.
 */
package ru.pelraro.mrgservice.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PurchaseParams {

    @NonNull
    private final Product product;
    @NonNull
    private final String appId;
    @NonNull
    private final String userId;
    @Nullable
    private final String developerPayload;
    @Nullable
    private final String myGamesAuthToken;
    @Nullable
    private final String deviceId;
    @Nullable
    private final String country;
    @Nullable
    private final String language;
    @Nullable
    private final String appVersionName;
    @Nullable
    private final String appVersionCode;

    /**
     * Copies the builder's fields as they are. All checks happen in build beforehand, so this
     * constructor is private and reachable only through Builder.build.
     */
    private PurchaseParams(@NonNull Builder builder) {
        this.product = builder.product;
        this.appId = builder.appId;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        this.myGamesAuthToken = builder.myGamesAuthToken;
        this.deviceId = builder.deviceId;
        this.country = builder.country;
        this.language = builder.language;
        this.appVersionName = builder.appVersionName;
        this.appVersionCode = builder.appVersionCode;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public Product getProduct() {
        return product;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Nullable
    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    @Nullable
    public String getAppVersionName() {
        return appVersionName;
    }

    @Nullable
    public String getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Mutable collector for PurchaseParams values. Each setter overwrites its field and returns
     * this, so calls can be chained. build reads the fields but never clears them, so one builder
     * can produce several instances.
     */
    public static class Builder {

        private Product product;
        private String appId;
        private String userId;
        private String developerPayload;
        private String myGamesAuthToken;
        private String deviceId;
        private String country;
        private String language;
        private String appVersionName;
        private String appVersionCode;

        /**
         * Private so that builders come only from PurchaseParams.newBuilder.
         */
        private Builder() {
        }

        @NonNull
        public Builder setProduct(@NonNull Product product) {
            this.product = product;
            return this;
        }

        @NonNull
        public Builder setAppId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public Builder setUserId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }

        @NonNull
        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setMyGameAuthToken(@Nullable String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        @NonNull
        public Builder setDeviceId(@Nullable String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @NonNull
        public Builder setCountry(@Nullable String country) {
            this.country = country;
            return this;
        }

        @NonNull
        public Builder setLanguage(@Nullable String language) {
            this.language = language;
            return this;
        }

        @NonNull
        public Builder setAppVersionName(@Nullable String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        @NonNull
        public Builder setAppVersionCode(@Nullable String appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        @NonNull
        public PurchaseParams build() {
            // Required values are checked in this order, so when several are missing the exception
            // names the product first, then the app id, then the user id.
            if (product == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }
            // TextUtils.isEmpty treats null and "" alike, so both are rejected, while a string of
            // spaces passes.
            if (TextUtils.isEmpty(appId)) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            if (TextUtils.isEmpty(userId)) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }
            // A null payload skips this check. The limit counts encoded bytes, not characters:
            // getBytes uses the default charset, which is UTF-8 on Android. So 255 ASCII
            // characters pass, while 128 Cyrillic letters (2 bytes each, 256 bytes) fail. Unlike
            // the checks above, this failure throws IllegalStateException.
            if (developerPayload != null) {
                if (developerPayload.getBytes().length > 255)
                    throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new PurchaseParams(this);
        }
    }
}
