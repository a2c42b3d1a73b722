/*
 * Owns the broadcast receiver through which purchase results reach the OnPurchasesUpdatedListener.
 * connect registers it for ACTION_PURCHASES_UPDATED and disconnect unregisters it, with
 * isRegistered keeping both calls idempotent. Each received Intent is decoded by BillingHelper
 * into a result and a purchase list.
 */
package ru.pelraro.mrgservice.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingManager {

    static final String ACTION_PURCHASES_UPDATED = "ru.mrgservice.mygames.billing.PURCHASES_UPDATED";

    @NonNull
    private final Context context;
    @NonNull
    private final OnPurchasesUpdatedListener listener;
    @NonNull
    private final BillingBroadcastReceiver receiver;
    /**
     * Read and written only under this object's lock. It prevents a second registration and an
     * unregister call for a receiver that is not registered, which unregisterReceiver rejects with
     * IllegalArgumentException.
     */
    private boolean isRegistered;

    BillingManager(@NonNull final Context context,
                   @NonNull final OnPurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new BillingBroadcastReceiver();
    }

    synchronized final void connect() {
        if (!isRegistered) {
            final IntentFilter intentFilter = new IntentFilter(ACTION_PURCHASES_UPDATED);
            // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps from reaching the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
            isRegistered = true;
        }
    }

    synchronized final void disconnect() {
        if (isRegistered) {
            context.unregisterReceiver(receiver);
            isRegistered = false;
        }
    }

    @NonNull
    final OnPurchasesUpdatedListener getPurchasesUpdatedListener() {
        return listener;
    }

    private final class BillingBroadcastReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread, since the receiver is registered without a Handler; purchases
         * may be null while the result still carries the code from the extras.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            final OperationResult result = BillingHelper.retrieveResult(intent);
            final List<Purchase> purchases = BillingHelper.retrievePurchases(intent.getExtras());
            listener.onPurchasesUpdated(result, purchases);
        }
    }

}
