package ru.pelraro.mrgservice.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Предоставляет параметры для запроса товаров.
 */
public final class ProductsParams {

    /**
     * This holds the builder's own copy of the list. getSkus hands out this same instance, not
     * another copy.
     */
    @NonNull
    private final List<String> skus;
    @NonNull
    private final String appId;
    @Nullable
    private final String myGamesAuthToken;

    private ProductsParams(@NonNull List<String> skus,
                           @NonNull String appId,
                           @Nullable String myGamesAuthToken) {
        this.skus = skus;
        this.appId = appId;
        this.myGamesAuthToken = myGamesAuthToken;
    }

    /**
     * Создает новый конструктор для создания нового экземпляра класса.
     *
     * @return {@link Builder}
     */
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Возвращает список идентификаторов товаров, для которых необходимо найти детали.
     */
    @NonNull
    public List<String> getSkus() {
        return skus;
    }

    /**
     * Возвращает идентификатор приложения.
     */
    @NonNull
    public String getAppId() {
        return appId;
    }

    /**
     * Returns MY.GAMES authorization token.
     */
    @Nullable
    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    /**
     * Используется для составления ProductsParams.
     * <p>
     * Параметры:
     * <ul>
     *
     * <li>ID товара (обязательно) - идентификатор товаров, для которых
     * необходимо запросить данные.</li>
     *
     * <li>ID приложения (обязательно) - идентификатор приложения.</li>
     *
     * <li>Токен авторизации MY.GAMES (необязательно).</li>
     *
     * </ul>
     */
    public static class Builder {

        private List<String> skus;
        private String appId;
        private String myGamesAuthToken;

        private Builder() {
        }

        /**
         * Устанавливает идентификаторы товаров, для которых необходимо запросить данные.
         *
         * @param skus идентификаторы товаров для которых запрашиваются данные
         * @return {@link Builder}
         */
        @NonNull
        public Builder setSkus(@NonNull List<String> skus) {
            // Copying keeps later changes to the caller's list from reaching the parameters. A
            // null list fails here, not in build().
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /**
         * Устанавливает идентификатор приложения.
         *
         * @param appId идентификатор приложения
         * @return {@link Builder}
         */
        @NonNull
        public Builder setAppId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Устанавливает токен авторизации MY.GAMES.
         *
         * @param myGamesAuthToken токен авторизации MY.GAMES
         * @return {@link Builder}
         */
        @NonNull
        public Builder setMyGameAuthToken(@Nullable String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        /**
         * Создает новый экземпляр {@link ProductsParams}.
         *
         * @return {@link ProductsParams}
         */
        @NonNull
        public ProductsParams build() {
            // The sku list must be set but may be empty. The app id must be non-empty, and the
            // token is optional.
            if (skus == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            }

            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            return new ProductsParams(skus, appId, myGamesAuthToken);
        }

    }


}
