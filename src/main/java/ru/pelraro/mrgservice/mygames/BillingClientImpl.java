/*
 * Implements BillingClient by delegation. Product queries go to BillingApi, and purchases launch
 * MyGamesBillingActivity. startConnection and endConnection register and unregister the
 * BillingManager receiver, which forwards purchase results to the OnPurchasesUpdatedListener.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.internal.api.RestClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingClientImpl extends BillingClient {

    private final BillingApi api;
    private final BillingManager billingManager;

    /**
     * Each client owns its own BillingApi, with its own three-thread pool, and its own
     * BillingManager receiver.
     */
    BillingClientImpl(@NonNull final Context context,
                      @NonNull final RestClient client,
                      @NonNull final MRGSHost host,
                      @NonNull final OnPurchasesUpdatedListener listener) {
        this.api = new BillingApi(client, host);
        this.billingManager = new BillingManager(context, listener);
    }

    @Override
    public void startConnection() {
        billingManager.connect();
    }

    @Override
    public void endConnection() {
        billingManager.disconnect();
    }

    @Override
    public void queryProducts(@NonNull final ProductsParams productsParams,
                              @NonNull final OnProductResponseListener listener) {
        api.products(productsParams, listener);
    }

    /**
     * No result is returned here; purchase updates reach the listener through the BillingManager
     * receiver, which startConnection must have registered.
     */
    @Override
    public void purchase(@NonNull final Activity activity, @NonNull final PurchaseParams purchaseParams) {
        MyGamesBillingActivity.launchBilling(activity, purchaseParams);
    }
}
