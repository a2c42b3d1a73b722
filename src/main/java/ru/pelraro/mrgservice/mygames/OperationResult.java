package ru.pelraro.mrgservice.mygames;

import androidx.annotation.NonNull;

/**
 * Результат операции биллинга. Содержит код ответа.
 * Список всех доступных конечных статусов: BillingResult
 *
 * @see BillingResult
 */
public final class OperationResult {

    /**
     * Stays 0 when setResponseCode is never called on the builder.
     */
    private final int responseCode;
    private final String responseMessage;

    /**
     * Values are copied out of the builder. Later changes to the builder do not affect instances
     * that were already built.
     */
    private OperationResult(@NonNull Builder builder) {
        this.responseCode = builder.code;
        this.responseMessage = builder.message;
    }

    /**
     * Возвращает код ответа для операции.
     * <p>
     * Код ответа может принимать следующие BillingResponse значения:
     * <ul>
     * <li> {@link BillingResult#OK} </li>
     * <li> {@link BillingResult#NETWORK_ERROR} </li>
     * <li> {@link BillingResult#INVALID_PARAMETERS} </li>
     * <li> {@link BillingResult#INVALID_APPLICATION_CONFIG} </li>
     * <li> {@link BillingResult#INVALID_USER_DATA} </li>
     * <li> {@link BillingResult#USER_CANCELED} </li>
     * <li> {@link BillingResult#FAILED} </li>
     * <li> {@link BillingResult#ERROR} </li>
     * </ul>
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Возвращает коментарий к статусу операции.
     */
    @NonNull
    public String getResponseMessage() {
        return responseMessage;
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
     * Используется для составления OperationResult.
     */
    public static class Builder {

        private int code;
        /**
         * Defaults to an empty string, so the message stays non-null unless setResponseMessage is
         * given null.
         */
        private String message = "";

        private Builder() {
        }

        /**
         * Устанавливает статус операции в результат.
         * <p>
         * Код ответа может принимать следующие BillingResponse значения:
         * <ul>
         * <li> {@link BillingResult#OK} </li>
         * <li> {@link BillingResult#NETWORK_ERROR} </li>
         * <li> {@link BillingResult#INVALID_PARAMETERS} </li>
         * <li> {@link BillingResult#INVALID_APPLICATION_CONFIG} </li>
         * <li> {@link BillingResult#INVALID_USER_DATA} </li>
         * <li> {@link BillingResult#USER_CANCELED} </li>
         * <li> {@link BillingResult#FAILED} </li>
         * <li> {@link BillingResult#ERROR} </li>
         * </ul>
         *
         * @param code статус операции.
         * @return {@link Builder}
         */
        @NonNull
        public Builder setResponseCode(int code) {
            this.code = code;
            return this;
        }

        /**
         * Устанавливает описание статуса операции.
         *
         * @param message комментарий к статусу.
         * @return {@link Builder}
         */
        @NonNull
        public Builder setResponseMessage(@NonNull String message) {
            this.message = message;
            return this;
        }

        /**
         * Создает новый экземпляр {@link OperationResult}.
         *
         * @return {@link OperationResult}
         */
        @NonNull
        public OperationResult build() {
            return new OperationResult(this);
        }

    }

}
