/*
 * Six billing callbacks that take only the response or result. Two are for product queries,
 * answered or failed, and four are for purchases that succeed, fail, stay pending or are
 * cancelled.
 */
package ru.pelraro.mrgservice;

/**
 * Receives the billing results: products, and each purchase's end.
 */
public interface MRGSBillingDelegateEx {

    void onReceiveProductsResponce(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveSuccessfullPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);
}
