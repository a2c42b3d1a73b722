package ru.pelraro.mrgservice.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.List;

/**
 * Обратный вызов, который получает ответ на {@link BillingClient#queryProducts(ProductsParams, OnProductResponseListener)} вызов,
 * который возвращает сведения о товаре. Сведения о товаре используются для отображения пользователю цен и заголовков.
 */
public interface OnProductResponseListener {

    /**
     * Вызывается после получения ответа на запрос о продукте.
     * Позволяет получить информацию о продуктах доступных для покупки.
     * <p>
     * {@link OperationResult#getResponseCode()} может принимать следующие значения:
     *
     * <ul>
     * <li>{@link BillingResult#OK}
     * <li>{@link BillingResult#ERROR}
     * <li>{@link BillingResult#FAILED}
     * <li>{@link BillingResult#NETWORK_ERROR}
     * </ul>
     *
     * @param result   результат запроса.
     * @param products возвращает список продуктов доступных для покупки.
     */
    @UiThread
    void onProductsResponse(@NonNull OperationResult result, @Nullable List<Product> products);

}
