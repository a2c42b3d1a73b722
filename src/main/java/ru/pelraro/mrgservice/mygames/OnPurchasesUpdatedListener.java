package ru.pelraro.mrgservice.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.List;

/**
 * Обратный вызов, который получает уведомления об обновлениях покупки. Вы также можете получить уведомление
 * об обновлении при вызове
 * {@link MyGamesBillingClient#queryPurchases(ru.pelraro.mrgservice.billing.util.BillingType)}
 * method for any Billing Type queried with their app.
 */
public interface OnPurchasesUpdatedListener {

    /**
     * Вызывается, когда обновления для покупки доступны.
     *
     * result.getResponseCode() Варианты ответа. Возможные значения:
     *
     * <ul>
     * <li>{@link BillingResult#OK}
     * <li>{@link BillingResult#USER_CANCELED}
     * <li>{@link BillingResult#FAILED}
     * <li>{@link BillingResult#ITEM_ALREADY_OWNED}
     * </ul>
     *
     * @param result    результат покупки.
     * @param purchases список раннее совершенных покупок или только что
     *                  произведенных покупок.
     */
    @UiThread
    void onPurchasesUpdated(@NonNull OperationResult result, @Nullable List<Purchase> purchases);

}
