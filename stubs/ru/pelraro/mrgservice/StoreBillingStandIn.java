/*
 * Stand-in base for the store billing backends (Google, Samsung, Huawei), which are services that
 * are not rebuilt here. A store stand-in answers unpaid: billing is not available, every products
 * request ends in a products error and every purchase fails. It records the game-services server's
 * receipt-check answers that the billing module hands it (requestSuccess / requestFail).
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers every billing call with a failure at once. Both availability checks say false, and
 * getProductInfo returns null. Products requests end in onReceiveProductsError, while purchases
 * and item changes end in onReceiveFailedPurchase; both carry error code 1. A null item or request
 * gives an empty sku, and a null payload gives an empty one. setDelegate wraps a plain delegate in
 * BillingDelegateAdapter so that both kinds share one field. With no delegate set, these failures
 * reach no one. Receipt-check answers are only stored, and restore and promo codes only log.
 */
abstract class StoreBillingStandIn extends MRGSBilling {

    private MRGSBillingDelegateEx delegate;
    /** The context the store SDK was initialised with; null until init. */
    Context initContext;
    /** The receipt-check answers got, as text: "success sq=..: .." or "fail code sq=..: ..". */
    final List<String> receiptChecks = Collections.synchronizedList(new ArrayList<String>());

    void init(Context context) {
        initContext = context;
        MRGSLog.d(getBillingName() + " billing stand-in initialised");
    }

    private MRGSError notAvailable() {
        return MRGSBillingError.MRGSBillingError(1, getBillingName() + " billing is not available here");
    }

    private void productsError() {
        if (delegate != null) {
            delegate.onReceiveProductsError(new MRGSBillingEntities.MRGSBankProductsResponse(notAvailable()));
        }
    }

    private void purchaseFailed(String sku, String developerPayload) {
        if (delegate != null) {
            delegate.onReceiveFailedPurchase(new MRGSBillingEntities.MRGSBankPurchaseResult(sku, new MRGSPurchaseItem(sku),
                    notAvailable(), developerPayload == null ? "" : developerPayload));
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate == null ? null : new BillingDelegateAdapter(this, delegate);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegate) {
        this.delegate = delegate;
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        return null;
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> productIdentifiers) {
        productsError();
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> items) {
        productsError();
    }

    @Override
    public void requestProductsInfoWithRequest(MRGSBillingEntities.MRGSBankProductsRequest request) {
        productsError();
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return false;
    }

    @Override
    public void buyItem(String sku) {
        purchaseFailed(sku, null);
    }

    @Override
    public void buyItem(String sku, String type) {
        purchaseFailed(sku, null);
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        purchaseFailed(sku, developerPayload);
    }

    @Override
    public void buyItem(MRGSPurchaseItem item) {
        purchaseFailed(item == null ? "" : item.getSku(), item == null ? null : item.getDeveloperPayload());
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        purchaseFailed(purchaseRequest == null ? "" : purchaseRequest.getProductIdentifier(),
                purchaseRequest == null ? null : purchaseRequest.getDeveloperPayload().orElse(null));
    }

    @Override
    public void changeItem(String oldSkuIdentifier, String newSkuIdentifier, String developerPayload) {
        purchaseFailed(newSkuIdentifier, developerPayload);
    }

    @Override
    public void changeItem(String oldSkuIdentifier, String newSkuIdentifier, String developerPayload, String oldPurchaseType) {
        purchaseFailed(newSkuIdentifier, developerPayload);
    }

    @Override
    public void changeItem(MRGSPurchaseItem oldItem, MRGSPurchaseItem newItem) {
        buyItem(newItem);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(getBillingName() + " billing stand-in: no promo codes");
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(getBillingName() + " billing stand-in: no purchases to restore");
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
    }

    @Override
    void requestSuccess(String description, String details, MRGSMap debug) {
        receiptChecks.add("success sq=" + details + ": " + description);
    }

    @Override
    void requestFail(int code, String description, String details, MRGSMap debug) {
        receiptChecks.add("fail " + code + " sq=" + details + ": " + description);
    }
}
