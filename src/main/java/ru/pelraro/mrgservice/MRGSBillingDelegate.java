/*
 * Callback interface for billing results in which every method also receives the MRGSBilling that
 * produced the result; BillingDelegateAdapter forwards MRGSBillingDelegateEx calls to it.
 */
package ru.pelraro.mrgservice;

/**
 * Receives the billing results together with the billing instance that gives them.
 */
public interface MRGSBillingDelegate {

    void onReceiveProductsResponce(MRGSBilling billing, MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBilling billing, MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveSuccessfullPurchase(MRGSBilling billing, MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBilling billing, MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBilling billing, MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBilling billing, MRGSBillingEntities.MRGSBankPurchaseResult result);
}
