package ru.pelraro.mrgservice.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Представляет он-лайн товар, доступный для покупки,
 * включая метаданные, такие как заголовок и описание товара.
 */
public final class Product {

    private static final String J_PRODUCT_ID = "productId";
    private static final String J_LOCALIZED_PRICE = "localizedPrice";
    private static final String J_PRICE_AMOUNT = "priceAmount";
    private static final String J_PRICE_CURRENCY = "priceCurrency";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_MARKET_LINK = "linkToMarket";

    private final JSONObject originalJson;

    /**
     * Malformed JSON throws JSONException. A missing or empty productId throws
     * IllegalArgumentException. All other fields are optional and read on demand.
     */
    Product(@NonNull String json) throws JSONException {
        originalJson = new JSONObject(json);

        // optString returns "" for a missing key, so both an absent id and an empty id are
        // rejected.
        if (TextUtils.isEmpty(originalJson.optString(J_PRODUCT_ID))) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    /**
     * Строка JSON Product.
     */
    @NonNull
    public String getOriginalJson() {
        return originalJson.toString();
    }

    /**
     * Возвращает: Идентификатор продукта
     */
    @NonNull
    public String getSku() {
        // Like the other string getters, this returns "" for a missing key rather than null.
        return originalJson.optString(J_PRODUCT_ID);
    }

    /**
     * Возвращает цену в виде заранее отформатированной строки (например, "£ 2,00",
     * "16,99 руб." и т.д.)
     */
    @NonNull
    public String getPrice() {
        return originalJson.optString(J_LOCALIZED_PRICE);
    }

    /**
     * Возвращает цену в микроединицах, где 1 микроединица составляет одну
     * миллионную базовую единицу. Например, если цена составляет 25 рублей, возвращаемое
     * значение составляет 25000000. Это допускает эффективное представление сумм
     * без потери точности, а также способность хранить суммы как целые
     * числа.
     */
    public long getPriceAmountMicros() {
        // The cast drops fractional micros. A missing or non-numeric amount gives NaN, which casts
        // to 0. Example: 2.5 becomes 2500000.
        return (long) (originalJson.optDouble(J_PRICE_AMOUNT) * 1_000_000D);
    }

    /**
     * Возвращает трехбуквенный код валюты, соответствующий методу getPriceAmountMicros()
     * значение, в ISO 4217 стандарт. Например, для рублей здесь приводится "RUB".
     */
    @NonNull
    public String getPriceCurrencyCode() {
        return originalJson.optString(J_PRICE_CURRENCY);
    }

    /**
     * The product title.
     */
    @NonNull
    public String getTitle() {
        return originalJson.optString(J_TITLE);
    }

    /**
     * The product description.
     */
    @NonNull
    public String getDescription() {
        return originalJson.optString(J_DESCRIPTION);
    }

    /**
     * Package-private because only the billing flow needs the store link. launchBilling passes it
     * on as the market URL.
     */
    @NonNull
    final String getMarketLink() {
        return originalJson.optString(J_MARKET_LINK);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public String toString() {
        return "Product: " + originalJson.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable Object o) {
        // Equality compares the serialized JSON text. hashCode uses the same string, so the two
        // stay consistent.
        if (this == o) {
            return true;
        }

        if (!(o instanceof Product)) {
            return false;
        }

        Product product = (Product) o;
        return TextUtils.equals(getOriginalJson(), product.getOriginalJson());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return getOriginalJson().hashCode();
    }

}
