/*
 * Connects the library's billing API to a BillingClient built in the constructor. Product loads
 * fill a concurrent sku cache, and a purchase checks that cache, the current activity, the current
 * user and the payload size before it asks the client to purchase. The client reports back through
 * onPurchasesUpdated, which routes each outcome to success, pending, cancel or failure. Every
 * outcome reaches the delegate on the UI thread, and is dropped when no delegate is set. The last
 * purchase request is kept so that cancellations and errors, which carry no purchase, can still be
 * reported against a sku.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.billing.internal.Collector;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.mygames.BillingClient;
import ru.pelraro.mrgservice.mygames.BillingUtils;
import ru.pelraro.mrgservice.mygames.OnProductResponseListener;
import ru.pelraro.mrgservice.mygames.OnPurchasesUpdatedListener;
import ru.pelraro.mrgservice.mygames.OperationResult;
import ru.pelraro.mrgservice.mygames.Product;
import ru.pelraro.mrgservice.mygames.ProductsParams;
import ru.pelraro.mrgservice.mygames.Purchase;
import ru.pelraro.mrgservice.mygames.PurchaseParams;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesBilling extends MRGSMyGamesBilling implements OnPurchasesUpdatedListener {

    /**
     * Receives every product and purchase result. setDelegate wraps a plain delegate in
     * BillingDelegateAdapter and setDelegateEx stores one as is, so the two setters replace each
     * other. Each UI runnable reads this field when it runs, not when it is posted, so a delegate
     * set or cleared in between decides whether the result is delivered.
     */
    @Nullable
    private MRGSBillingDelegateEx delegate;

    private final BillingClient client;

    /**
     * Sku to loaded product cache. It is written from the product-load callback and read from buy
     * calls and from the background purchase processing, so it must tolerate concurrent access. A
     * later load of the same sku replaces the earlier entry.
     */
    private final Map<String, MyGamesPurchaseItem> products = new ConcurrentHashMap<>();

    /**
     * Last {@link MRGSBillingEntities.MRGSBankPurchaseRequest} passed to {@code buyItemInternal}, empty until then.
     * Used to get the sku and developerPayload in {@link MyGamesBilling#userCanceledPurchases()}
     * and {@code proceedPurchasesError}.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();

    /**
     * Registers this object as the client's listener, so every purchase result comes back through
     * onPurchasesUpdated. The connection is started once here, with no state check before it.
     */
    MyGamesBilling() {
        Context applicationContext = MRGService.getAppContext();
        MRGSHost host = MRGService.getMRGSHost();
        RestClient restClient = TransferManager.getClient();

        client = BillingClient.newBuilder(applicationContext)
                              .setRestClient(restClient)
                              .setHost(host)
                              .setListener(this)
                              .build();
        client.startConnection();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        // A plain delegate is wrapped so that the rest of the class only ever calls
        // MRGSBillingDelegateEx methods. Passing null clears any delegate, including one set with
        // setDelegateEx.
        if (delegate != null) {
            this.delegate = new BillingDelegateAdapter(this, delegate);
        }else{
            this.delegate = null;
        }

    }

    @Override
    public void setDelegateEx(@Nullable MRGSBillingDelegateEx delegate) {
        this.delegate = delegate;
    }

    @Override
    @Nullable
    public MRGSPurchaseItem getProductInfo(String sku) {
        // Returns an item only after a successful product load for that sku. The null check
        // matters because ConcurrentHashMap throws on a null key.
        return sku != null ? products.get(sku) : null;
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> productIdentifiers) {
        MRGSLog.function();
        // Null or empty input is reported as error code 3 through the failed-load delegate, and
        // the client is never queried.
        if (productIdentifiers == null || productIdentifiers.isEmpty()) {
            MRGSError error = MRGSBillingError
                .MRGSBillingError(3, "getProductsInfoWithTypes with empty products");

            callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            return;
        }

        MRGSBillingEntities.MRGSBankProductsRequest productsRequest = new MRGSBillingEntities.MRGSBankProductsRequest();
        // Each pair's first value is the sku and its second value is the product type.
        for (Pair<String, String> product : productIdentifiers) {
            productsRequest.add(product.first, product.second);
        }

        requestProductsInfoWithRequest(productsRequest);
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> items) {
        MRGSLog.function();
        if (items == null || items.isEmpty()) {
            MRGSError error = MRGSBillingError
                .MRGSBillingError(3, "getProductsInfoFromPurchaseInfo with empty products");

            callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            return;
        }

        MRGSBillingEntities.MRGSBankProductsRequest productsRequest = new MRGSBillingEntities.MRGSBankProductsRequest();
        for (MRGSPurchaseItem item : items) {
            productsRequest.add(item.getSku(), item.getType());
        }

        requestProductsInfoWithRequest(productsRequest);
    }

    @Override
    public void requestProductsInfoWithRequest(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        // The integration check is recorded even when the request is then rejected as empty.
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        if (request == null || request.isEmpty()) {
            MRGSError error = MRGSBillingError
                .MRGSBillingError(3, "productsRequest with empty products");

            callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            return;
        }

        ProductsCollector productsCollector = new ProductsCollector(client, request);
        productsCollector.collect(new Collector.ResultCallback<List<MyGamesPurchaseItem>>() {
            @Override
            public void onSuccess(@NonNull List<MyGamesPurchaseItem> result) {

                // Items are cached before the delegate is called, so a buyItem issued from inside
                // the delegate callback finds them.
                for(MyGamesPurchaseItem item : result) {
                    addProductInfo(item);
                }

                // Any sku that was requested but not returned is reported as invalid. For example,
                // a request for A, B and C with results A and C gives invalid_products [B].
                LinkedList<String> invalid_products = new LinkedList<>();
                Set<String> skus = new HashSet<>();
                for (MyGamesPurchaseItem item : result) {
                    skus.add(item.getSku());
                }
                for (MRGSPair pair : request.getItems()) {
                    if (!skus.contains(pair.first)) {
                        invalid_products.add(pair.first);
                    }
                }

                MRGSBillingEntities.MRGSBankProductsResponse response = new MRGSBillingEntities.MRGSBankProductsResponse(result, invalid_products);
                callLoadProductsFinishedDelegate(response);
            }

            @Override
            public void onFailed(@NonNull MRGSError error) {
                MRGSBillingEntities.MRGSBankProductsResponse response = new MRGSBillingEntities.MRGSBankProductsResponse(error);
                callLoadProductsFinishedFailedDelegate(response);
            }
        });
    }

    /**
     * Runs one product query for a request. The constructor queues at most one batch holding every
     * requested sku. collect takes that batch and queries the client, or succeeds at once with an
     * empty list when nothing was queued. The client's answer then arrives in onProductsResponse
     * and is turned into items or an error.
     */
    private static class ProductsCollector implements Collector<List<MyGamesPurchaseItem>>, OnProductResponseListener {

        private final BillingClient client;

        private Collector.ResultCallback<List<MyGamesPurchaseItem>> callback;

        /**
         * Gives each returned product the type from the request. If a sku is requested twice, the
         * last type given for it wins.
         */
        private final Map<String , String> skusWithTypes = new TreeMap<>();

        private final Queue<List<String>> query = new LinkedList<>();

        private final ArrayList<MyGamesPurchaseItem> validItems;

        ProductsCollector(BillingClient client, MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.client = client;
            validItems = new ArrayList<>(request.getItems().size());
            ArrayList<String> skus = new ArrayList<>();
            for (MRGSPair pair : request.getItems()) {
                skusWithTypes.put(pair.first, pair.second);
                skus.add(pair.first);
            }
            // An empty request queues nothing, so collect reports success with no items and does
            // not call the client.
            if(skus.size() > 0) {
                query.add(skus);
            }
        }

        @Override
        public void collect(@NonNull Collector.ResultCallback<List<MyGamesPurchaseItem>> callback) {
            // Kept so that onProductsResponse, which the client calls later, can report to it.
            this.callback = callback;
            // poll removes the batch, so a second call to collect finds the queue empty and
            // reports whatever validItems holds by then.
            List<String> skus = query.poll();
            if (skus != null) {
                ProductsParams params = ProductsParams.newBuilder()
                        .setSkus(skus)
                        .setAppId(MRGSApplication.instance().getAppId())
                        .build();
                client.queryProducts(params, this);
            }
            else {
                callback.onSuccess(validItems);
            }
        }

        @Override
        public void onProductsResponse(@NonNull OperationResult result, @Nullable List<Product> products) {
            // Code 0 is success. A null product list still counts as success and yields an empty
            // result.
            if (result.getResponseCode() == 0) {
                if (products != null) {
                    fillResult(products);
                }
                MRGSLog.d("Loading skuDetails OK. Result: " + products);
                callback.onSuccess(validItems);
            }
            else {
                String errorMessage = "Error loading skuDetails. Response code: " + result.getResponseCode();
                MRGSLog.error(errorMessage);

                // A failed query is reported with error code 1, and the client's response code is
                // carried in the message.
                MRGSError error = MRGSBillingError.MyGamesBillingError(1, errorMessage);
                callback.onFailed(error);
            }
        }

        private void fillResult(@NonNull List<Product> products) {
            for (Product product : products) {
                MyGamesPurchaseItem item = MyGamesPurchaseItem.from(product);
                // Set from the request map. It is null for a returned sku that was not requested.
                item.type = skusWithTypes.get(product.getSku());

                validItems.add(item);
            }
        }
    }

    private void addProductInfo(MyGamesPurchaseItem itemInfo) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + itemInfo.getSku() + "; item: " + itemInfo);
        products.put(itemInfo.getSku(), itemInfo);
        MRGSLog.d("size: " + products.size());
    }

    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        // Posted to the UI thread because the result may come from a client callback on another
        // thread.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                delegate.onReceiveProductsResponce(response);
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                delegate.onReceiveProductsError(response);
            }
        });
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        // Reports availability as true at once, without using the context.
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return true;
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // The chain ends in the three-argument overload, which is called here with an empty
        // developer payload.
        buyItem(sku, (String) null);
    }

    @Override
    public void buyItem(String sku, String type) {
        MRGSLog.function();
        buyItem(sku, type, "");
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        MRGSLog.function();
        // A null sku fails with code 3 and no product. currentPurchaseRequest is left unchanged.
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload);
        buyItemInternal(request);
    }

    @Override
    public void buyItem(MRGSPurchaseItem item) {
        MRGSLog.function();
        if (item == null) {
            // A null item is sent down the null-sku path so that it fails with the same error.
            buyItem((String) null, (String) null, "");
            return;
        }

        // The item's own developer payload is passed on with its sku.
        buyItem(item.getSku(), null, item.getDeveloperPayload());
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            // A null request fails with code 3 before any state changes.
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        buyItemInternal(purchaseRequest);
    }

    @Override
    public void changeItem(String oldSkuIdentifier, String newSkuIdentifier, String developerPayload) {
        // Unsupported. Each of these methods only logs and sends no delegate callback.
        MRGSLog.d(TAG + "#changeItem is not supported.");
    }

    @Override
    public void changeItem(String oldSkuIdentifier, String newSkuIdentifier, String developerPayload, String oldPurchaseType) {
        MRGSLog.d(TAG + "#changeItem is not supported.");
    }

    @Override
    public void changeItem(MRGSPurchaseItem oldItem, MRGSPurchaseItem newItem) {
        MRGSLog.d(TAG + "#changeItem is not supported.");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public String getBillingName() {
        return "my-games";
    }

    @Override
    void requestSuccess(String description, String details, MRGSMap debug) {
        // empty
    }

    @Override
    void requestFail(int code, String description, String details, MRGSMap debug) {
        // empty
    }

    /**
     * Checks run in this order: sku loaded, activity present, user known, payload size. The first
     * check that fails reports a failed purchase and stops, so the client is never reached.
     */
    private void buyItemInternal(@NonNull final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        // Stored before validation, so a later cancel or error report refers to this request even
        // if a check below fails.
        currentPurchaseRequest = Optional.of(request);

        // The cast holds because the cache is only filled with MyGamesPurchaseItem. An unloaded
        // sku fails with code 3 and an item holding only the sku.
        final MyGamesPurchaseItem purchaseItem = (MyGamesPurchaseItem) getProductInfo(request.productIdentifier);
        if (purchaseItem == null) {
            requestFail(MRGSBillingError
                            .MRGSBillingError(
                                3,
                                "Invalid SKU: " + request.productIdentifier
                            ),
                        new MRGSPurchaseItem(request.productIdentifier));
            return;
        }

        final Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                            1,
                            "[MRGS] BuyItem: activity is null"
                        ),
                        purchaseItem);
            return;
        }

        final Optional<String> userId = MRGSUsers.instance().getCurrentUserIdOptional();
        if (!userId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), purchaseItem);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, not characters. For example, 100
        // characters of 3 bytes each encode to 300 bytes and fail here.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(
                            1,
                            "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
                        ),
                        purchaseItem);
            return;
        }

        // Stored under the sku. The result handlers below read it back by the same sku through
        // getOriginalDeveloperPayload.
        putDeveloperPayload(request.getProductIdentifier(), developerPayload);

        MRGSMetrics.addMetric(-2, 1, 2, 2);

        // The purchase starts only when the device id callback fires. The values checked above are
        // captured as final locals for that callback.
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID(){
            @Override
            public void result(String deviceId) {
                PurchaseParams purchaseParams = PurchaseParams.newBuilder()
                                                              .setProduct(purchaseItem.getProduct())
                                                              .setAppId(MRGSApplication.instance().getAppId())
                                                              .setUserId(userId.get())
                                                              .setDeveloperPayload(developerPayload)
                                                              .setMyGameAuthToken(BillingUtils.retrieveMyGamesAuthToken())
                                                              .setDeviceId(deviceId)
                                                              .setCountry(MRGSDevice.instance().getCountry())
                                                              .setLanguage(MRGSDevice.instance().getLanguage())
                                                              .setAppVersionName(MRGSApplication.instance().getApplicationVersion())
                                                              .setAppVersionCode(MRGSApplication.instance().getApplicationBuild())
                                                              .build();
                // The outcome is not returned here. It arrives later through onPurchasesUpdated.
                client.purchase(activity, purchaseParams);
            }
        });
    }

    /**
     * Logs the error, sends its text to the server, and then reports a failed purchase with the
     * product's sku and its stored payload.
     */
    private void requestFail(MRGSError error, @Nullable MRGSPurchaseItem product) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        // With no product, the sku is reported as "" and the payload lookup is made with null, so
        // the payload falls back to "".
        String sku = product != null ? product.getSku() : "";
        Optional<String> originalDeveloperPayload = getOriginalDeveloperPayload(product != null ? product.getSku() : null);

        MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = new MRGSBillingEntities.MRGSBankPurchaseResult(sku, product, error, originalDeveloperPayload.orElse(""));

        callPurchaseFailedDelegate(purchaseResult);
    }

    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                } else {
                    delegate.onReceiveFailedPurchase(result);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull OperationResult result, @Nullable List<Purchase> purchases) {
        MRGSLog.function();
        // Code 0 with a null list does not match this branch. It falls to the generic error branch
        // and is reported as an error with code 0.
        if (result.getResponseCode() == 0 && purchases != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(purchases);
        }
        else if (result.getResponseCode() == 1) {
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases();
        }
        else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            String message = result.getResponseMessage();

            // The client's message is used when it is non-empty. Otherwise the message names the
            // response code.
            message = MRGSStringUtils.isNotEmpty(message)
                ? "onPurchasesUpdated with debugMessage: " + message
                : "onPurchasesUpdated with responseCode: " + result.getResponseCode();

            proceedPurchasesError(result.getResponseCode(), message);
        }
    }

    /**
     * Processes a copy of the purchases on a background thread.
     */
    private void proceedPurchasesAsync(List<Purchase> purchases) {
        MRGSLog.function();
        // Copied before the thread hop, so the background loop does not iterate the caller's list.
        final LinkedList<Purchase> purchaseCopy = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchaseCopy) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    private void proceedPurchase(@NonNull Purchase purchase) {
        MRGSLog.function();
        // 0 - unspecified, 1 - purchased, 2 - pending
        switch (purchase.getPurchaseState()) {
            case 2:
                purchasePending(purchase);
                break;
            case 1:
                purchaseComplete(purchase);
                break;
            case 0:
                // The product may be null when the sku was never loaded, and then the failure
                // carries an empty sku.
                requestFail(MRGSBillingError
                                .MRGSBillingError(0,
                                                  "proceedPurchase UNSPECIFIED_STATE"),
                            getProductInfo(purchase.getSku()));
                break;
        }
    }

    private void purchasePending(@NonNull Purchase purchase) {
        MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();
        transaction.setTransactionIdentifier(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getOriginalJson());

        // A pending purchase is still reported when its sku was not loaded, using an item that
        // holds only the sku.
        MRGSPurchaseItem purchaseItem = getProductInfo(purchase.getSku());
        if (purchaseItem == null) {
            purchaseItem = new MRGSPurchaseItem(purchase.getSku());
        }

        String developerPayload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");
        MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = new MRGSBillingEntities.MRGSBankPurchaseResult(purchase.getSku(), purchaseItem, transaction, developerPayload);

        callPurchasePendingDelegate(purchaseResult);
    }

    private void callPurchasePendingDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                delegate.onReceivePendingPurchase(result);
            }
        });
    }

    private void purchaseComplete(@NonNull Purchase purchase) {
        MRGSLog.function();

        // Completion requires a loaded item. For an unloaded sku X, getProductInfo returns null,
        // so requestFail receives null and the failure is reported with sku "".
        MyGamesPurchaseItem itemInfo = (MyGamesPurchaseItem) getProductInfo(purchase.getSku());
        if (itemInfo != null) {
            String productInfo = itemInfo.rawPurchaseInfo;
            String purchaseData = purchase.getOriginalJson();
            String originalPayload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");

            logPurchase(productInfo, purchaseData, originalPayload);

            MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();
            transaction.setTransactionIdentifier(purchase.getOrderId());
            transaction.setRawPurchaseResult(purchase.getOriginalJson());

            // This changes the cached item itself, so later getProductInfo calls for this sku
            // return it with this transaction id and state.
            itemInfo.transactionId = transaction.getTransactionIdentifier();
            itemInfo.resultCode = purchase.getPurchaseState();

            MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = new MRGSBillingEntities.MRGSBankPurchaseResult(itemInfo.getSku(), itemInfo, transaction, originalPayload);

            callPurchaseSuccessfulDelegate(Optional.of(purchaseResult));
        }
        else {
            requestFail(
                MRGSBillingError
                    .MRGSBillingError(3,
                                      "[MRGS] purchaseComplete. Purchase item is null"),
                getProductInfo(purchase.getSku())
            );
        }
    }

    private void logPurchase(String productInfo, String purchaseData, String originalPayload) {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + productInfo);
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("payload = " + originalPayload);
    }

    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResult) {
        // An empty result sends no callback.
        if (!purchaseResult.isPresent()){
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult result = purchaseResult.get();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                delegate.onReceiveSuccessfullPurchase(result);
            }
        });
    }

    private void userCanceledPurchases() {
        MRGSLog.function();

        // The cancel response carries no purchases, so the sku comes from the last request. Before
        // any request it is "", and the product lookup then finds nothing.
        String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().productIdentifier : "";
        MRGSPurchaseItem product = getProductInfo(sku);
        MRGSError error = MRGSBillingError.MRGSBillingError(
                        0,
                        "User canceled purchase"
                );

        // The stored Optional is checked for both null and empty before use, and falls back to "".
        Optional<String> developerPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().developerPayload : Optional.of("");

        if (developerPayload == null || !developerPayload.isPresent()) {
            developerPayload = Optional.of("");
        }

        MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = new MRGSBillingEntities.MRGSBankPurchaseResult(sku, product, error, developerPayload.get());
        callPurchaseCanceledDelegate(purchaseResult);
    }

    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                delegate.onReceiveCancelledPurchase(result);
            }
        });
    }

    private void proceedPurchasesError(int responseCode, String debugMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + debugMessage);

        // Like a cancel, this error carries no purchase. It is reported against the last requested
        // sku, passing on the client's response code as the error code.
        String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : "";
        MRGSPurchaseItem item = getProductInfo(sku);

        requestFail(MRGSBillingError.MyGamesBillingError(responseCode, debugMessage), item);
    }
}
