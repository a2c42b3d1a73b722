package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.billing.R;
import ru.pelraro.mrgservice.mygames.MyGamesBillingActivity;
import stub.LocalServer;

/** Plays the game's part (and the store page's, which a WebView can't run here) against stub.LocalServer. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesExample {

    /** B4-B6: sets up MyGames billing, loads products and buys one through the store screen. */
    @Test
    public void billing() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            Bundle options = new Bundle();
            options.putString(MRGService.OPTION_HOST, server.url());
            options.putString("billing", "google");
            MRGService.start(game, "app1", "secret1", options, new Bundle());
            System.out.println("B4 billing set up: " + MRGSBilling.getInstance().getBillingName()
                    + ", available: " + MRGSBilling.getInstance().isBillingAvailable(game));
            server.enqueue("/transfer/BankCheckReceipt", 200, "{\"action\":\"BankCheckReceipt\",\"response\":\"receipt ok\",\"sq\":\"1\"}");
            MRGSMap get = new MRGSMap();
            get.put("action", "BankCheckReceipt");
            MRGSMap params = new MRGSMap();
            params.put("GET", get);
            MRGSMap request = new MRGSMap();
            request.put("params", params);
            MRGSTransferManager.addToSendingBuffer(request);
            for (int i = 0; i < 500 && MRGSGoogleBillingV2.instance().receiptChecks.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("  BankCheckReceipt answer reached the store: " + MRGSGoogleBillingV2.instance().receiptChecks);

            options.putBoolean("useMyGamesBillingOnly", true);
            MRGService.start(game, "app1", "secret1", options, new Bundle());
            MRGSBilling billing = MRGSBilling.getInstance();
            System.out.println("B4 billing set up: " + billing.getBillingName());

            final AtomicInteger callbacks = new AtomicInteger();
            billing.setDelegate(new MRGSBillingDelegate() {
                private void print(String name, Object what) {
                    System.out.println("  delegate " + name + ": " + what);
                    callbacks.incrementAndGet();
                }
                public void onReceiveProductsResponce(MRGSBilling b, MRGSBillingEntities.MRGSBankProductsResponse r) { print("products", r); }
                public void onReceiveProductsError(MRGSBilling b, MRGSBillingEntities.MRGSBankProductsResponse r) { print("products error", r); }
                public void onReceiveSuccessfullPurchase(MRGSBilling b, MRGSBillingEntities.MRGSBankPurchaseResult r) { print("purchase success", r); }
                public void onReceiveFailedPurchase(MRGSBilling b, MRGSBillingEntities.MRGSBankPurchaseResult r) { print("purchase failed", r); }
                public void onReceivePendingPurchase(MRGSBilling b, MRGSBillingEntities.MRGSBankPurchaseResult r) { print("purchase pending", r); }
                public void onReceiveCancelledPurchase(MRGSBilling b, MRGSBillingEntities.MRGSBankPurchaseResult r) { print("purchase cancelled", r); }
            });

            server.enqueue("/products/app1", 200, "{\"response\":{\"products\":[{\"productId\":\"gems\",\"localizedPrice\":\"1,99 $\","
                    + "\"priceAmount\":1.99,\"priceCurrency\":\"USD\",\"title\":\"100 gems\",\"linkToMarket\":\"" + server.url() + "/market\"}]}}");
            System.out.println("B5 products gems, coins:");
            billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(Pair.create("gems", "consumable"), Pair.create("coins", "consumable"))));
            waitFor(callbacks, 1);
            System.out.println("  server got: " + server.requests().get(server.requests().size() - 1));

            System.out.println("B6 buy gems as user7:");
            MRGSUsers.instance().setCurrentUserId("user7");
            billing.buyItem("gems", "consumable", "order-for-level-3");
            Intent intent = shadowOf(game).getNextStartedActivity();
            ActivityController<MyGamesBillingActivity> screen = Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
            WebView page = screen.get().findViewById(R.id.web_view);
            System.out.println("  store screen opens " + shadowOf(page).getLastLoadedUrl());
            // The store page calls back when the payment is made, then the player closes the screen.
            Object callback = shadowOf(page).getJavascriptInterface("MRGSBilling");
            Method method = callback.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
            method.setAccessible(true);
            method.invoke(callback, "{\"status\":\"successfulPurchase\",\"orderId\":\"order-1\"}");
            screen.get().finish();
            screen.pause().stop().destroy();
            waitFor(callbacks, 2);
        }
    }

    private static void waitFor(AtomicInteger callbacks, int count) throws InterruptedException {
        for (int i = 0; i < 500 && callbacks.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
