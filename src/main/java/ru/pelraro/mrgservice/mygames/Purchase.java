package ru.pelraro.mrgservice.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Отражает факт покупки пользователем товаров или услуг.
 */
public final class Purchase {

    static final String J_PRODUCT_ID = "productId";
    static final String J_ORDER_ID = "orderId";
    static final String J_PURCHASE_STATE = "purchaseState";
    static final String J_DEVELOPER_PAYLOAD = "developerPayload";

    private final JSONObject originalJson;

    /**
     * Only the JSON syntax is checked. Unlike Product, no field is required, so a missing orderId
     * reads back as "".
     */
    Purchase(@NonNull String json) throws JSONException {
        originalJson = new JSONObject(json);
    }

    /**
     * Возвращает строку - уникальный идентификатор покупки.
     */
    @NonNull
    public String getOrderId() {
        return originalJson.optString(J_ORDER_ID);
    }

    /**
     * Возвращает уникальный идентификатор товара, который был приобретен в рамках этой покупки.
     */
    @NonNull
    public String getSku() {
        return originalJson.optString(J_PRODUCT_ID);
    }

    /**
     * Получение состояния покупки. Если состояние не указано, возвращается {@link PurchaseState#PURCHASED}.
     * <p>
     * Возможные значение: {@link PurchaseState#PURCHASED}, {@link PurchaseState#PENDING}
     */
    public int getPurchaseState() {
        // A missing state, or one that cannot be read as a number, counts as PURCHASED (1), not
        // UNSPECIFIED_STATE.
        return originalJson.optInt(J_PURCHASE_STATE, PurchaseState.PURCHASED);
    }

    /**
     * Вспомогательная полезная нагрузка, указанная разработчиком, связанная с покупкой.
     */
    @NonNull
    public String getDeveloperPayload() {
        return originalJson.optString(J_DEVELOPER_PAYLOAD);
    }

    /**
     * Возвращает строку JSON информации о покупке.
     */
    @NonNull
    public String getOriginalJson() {
        return originalJson.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable Object o) {
        // Equality compares the serialized JSON text, matching hashCode, so equal purchases always
        // hash alike.
        if (this == o) {
            return true;
        }

        if (!(o instanceof Purchase)) {
            return false;
        }

        Purchase purchase = (Purchase) o;
        return TextUtils.equals(originalJson.toString(), purchase.getOriginalJson());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return originalJson.toString().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson.toString();
    }

    /**
     * Возможные значения для {@link Purchase#getPurchaseState()}
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {

        /**
         * Состояние транзакции не определено.
         */
        int UNSPECIFIED_STATE = 0;

        /**
         * Состояние транзакции - совершена покупка.
         */
        int PURCHASED = 1;

        /**
         * Состояние транзакции - покупка находится в процессе, её результаты пока неизвестны.
         */
        int PENDING = 2;

    }

}
