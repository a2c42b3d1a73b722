/*
 * Adapts the two-argument MRGSBillingDelegate to the one-argument MRGSBillingDelegateEx. Each of
 * the six callbacks forwards its response or result unchanged and adds the MRGSBilling captured at
 * construction. Both references are final, so one adapter always reports the same billing instance
 * to the same delegate.
 */
package ru.pelraro.mrgservice;

/**
 * Lets a {@link MRGSBillingDelegate} stand where a {@link MRGSBillingDelegateEx} is called: each
 * result is handed on with the billing instance.
 */
final class BillingDelegateAdapter implements MRGSBillingDelegateEx {

    private final MRGSBilling billing;
    private final MRGSBillingDelegate delegate;

    /**
     * Neither argument is checked, so a null delegate fails only when a callback is forwarded.
     */
    BillingDelegateAdapter(MRGSBilling billing, MRGSBillingDelegate delegate) {
        this.billing = billing;
        this.delegate = delegate;
    }

    @Override
    public void onReceiveProductsResponce(MRGSBillingEntities.MRGSBankProductsResponse response) {
        // Nothing is caught, so an exception from the delegate reaches whoever invoked this
        // callback.
        delegate.onReceiveProductsResponce(billing, response);
    }

    @Override
    public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        delegate.onReceiveProductsError(billing, response);
    }

    @Override
    public void onReceiveSuccessfullPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        delegate.onReceiveSuccessfullPurchase(billing, result);
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        delegate.onReceiveFailedPurchase(billing, result);
    }

    @Override
    public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        delegate.onReceivePendingPurchase(billing, result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        delegate.onReceiveCancelledPurchase(billing, result);
    }
}
