/*
 * Fetches product data for the billing client on a background pool and reports results on the main
 * thread. products builds a form-encoded POST of the requested SKUs and the app version, runs it
 * synchronously through RestClient on a worker thread, and parses the JSON reply into Product
 * objects. Every outcome, success or failure, is posted through a main-looper Handler, so
 * OnProductResponseListener callbacks always arrive on the main thread.
 */
package ru.pelraro.mrgservice.mygames;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

final class BillingApi {

    @NonNull
    private final RestClient client;
    @NonNull
    private final Handler handler;
    /**
     * At most three product queries run at once; further calls wait in the pool's queue.
     */
    @NonNull
    private final Executor executor;
    private final MRGSHost host;

    BillingApi(@NonNull final RestClient client, MRGSHost host) {
        this.client = client;
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newFixedThreadPool(3);
        this.host = host;
    }

    /**
     * Returns at once and never throws to the caller. Exactly one callback is posted per call:
     * code 0 with the product list, or code 6 with the error message and null products.
     */
    void products(@NonNull final ProductsParams productsParams,
                  @NonNull final OnProductResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For SKUs ["a", "b"] and app version "1.0" the body is
                    // "productIds[]=a&productIds[]=b&appVersion=1.0"; with no SKUs it starts with
                    // "&appVersion=".
                    final StringBuilder productIds = new StringBuilder();
                    for (String id : productsParams.getSkus()) {
                        if (productIds.length() != 0) {
                            productIds.append("&");
                        }
                        productIds.append("productIds").append("[]")
                                .append("=").append(id);
                    }
                    productIds
                            .append("&").append("appVersion").append("=").append(MRGSApplication.instance().getApplicationVersion());
                    final String appId = productsParams.getAppId();
                    final HttpRequest request = new HttpRequest.Builder()
                            .url(host.products(appId))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, productIds.toString()))
                            .build();
                    // execute blocks this worker thread until the reply arrives, which is why the
                    // whole query runs on the executor.
                    final HttpResponse response = client.newCall(request).execute();
                    // This and the checks below throw on purpose, and all of them end in the
                    // single catch, which turns their messages into a code 6 result.
                    if (!response.isSuccessful()) {
                        final int code = response.code();
                        final String message = response.message();
                        throw new IllegalArgumentException("Http request failed, code: "
                                + code + " message: " + message);
                    }
                    final String bodyString = response.body();
                    if (MRGSStringUtils.isEmpty(bodyString)) {
                        throw new IllegalArgumentException("Http body is empty");
                    }
                    // The expected shape is {"response": {"products": [...]}}; a missing key, a
                    // non-object response or a non-array products fails the whole query.
                    final JSONObject bodyJson = new JSONObject(bodyString);
                    if (!bodyJson.has("response")) {
                        throw new IllegalArgumentException("Response is null");
                    }

                    final JSONObject jsonResponse = bodyJson.getJSONObject("response");

                    if (!jsonResponse.has("products")) {
                        throw new IllegalArgumentException("Products is null");
                    }

                    final JSONArray jsonProducts = jsonResponse.getJSONArray("products");
                    final List<Product> products = new ArrayList<>(jsonProducts.length());
                    // Each element is read with getString and passed to Product; a failure in the
                    // Product constructor fails the whole query rather than skipping that entry.
                    for (int i = 0; i < jsonProducts.length(); i++) {
                        products.add(new Product(jsonProducts.getString(i)));
                    }
                    final OperationResult result = OperationResult.newBuilder()
                            .setResponseMessage("OK")
                            .setResponseCode(0)
                            .build();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProductsResponse(result, products);
                        }
                    });
                } catch (final Throwable e) {
                    // Throwables without a message, such as a bare NullPointerException, are
                    // reported as "Unknown error".
                    final String message;
                    if (e.getMessage() != null) {
                        message = e.getMessage();
                    } else {
                        message = "Unknown error";
                    }
                    final OperationResult result = OperationResult.newBuilder()
                            .setResponseMessage(message)
                            .setResponseCode(6)
                            .build();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProductsResponse(result, null);
                        }
                    });
                }
            }
        });
    }
}
