/*
 * Public entry point of the billing API: an abstract client plus a Builder that checks its inputs
 * and returns a BillingClientImpl. Callers build it with a context, RestClient, MRGSHost and
 * OnPurchasesUpdatedListener. They call startConnection so purchase updates can be received, then
 * queryProducts and purchase, and endConnection when done.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.internal.api.RestClient;

public abstract class BillingClient {

    @NonNull
    public static Builder newBuilder(@NonNull final Context context) {
        return new Builder(context);
    }

    /**
     * Registers for purchase-update broadcasts; repeated calls have no further effect.
     */
    @UiThread
    public abstract void startConnection();

    @UiThread
    public abstract void endConnection();

    /**
     * Returns at once; the listener is called later on the main thread.
     */
    public abstract void queryProducts(@NonNull final ProductsParams productsParams,
                                       @NonNull final OnProductResponseListener listener);

    public abstract void purchase(@NonNull final Activity activity,
                                  @NonNull final PurchaseParams purchaseParams);

    /**
     * Setters only store values and all validation happens in build, so they may be called in any
     * order or repeated to replace a value.
     */
    public static class Builder {

        private final Context context;
        private MRGSHost host;
        private RestClient client;
        private OnPurchasesUpdatedListener listener;

        private Builder(@NonNull final Context context) {
            this.context = context;
        }

        @UiThread
        @NonNull
        public Builder setRestClient(@NonNull final RestClient client) {
            this.client = client;
            return this;
        }

        @UiThread
        @NonNull
        public Builder setHost(@NonNull final MRGSHost host) {
            this.host = host;
            return this;
        }

        @UiThread
        @NonNull
        public Builder setListener(@NonNull final OnPurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Throws IllegalArgumentException for the first missing dependency, checked in the order
         * context, RestClient, host, listener; the context check only fails if newBuilder was
         * given null.
         */
        @NonNull
        @UiThread
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (client == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if (host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }
            return new BillingClientImpl(context, client, host, listener);
        }
    }
}
