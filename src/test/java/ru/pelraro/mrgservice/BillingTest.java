/*
 * Exercises MRGSBilling end to end against a LocalServer: each test starts MRGService with billing
 * options, sets a recording delegate, then waits on the main looper for particular callbacks. The
 * delegate appends {name, result} pairs to calls, and await removes the first match, so a test
 * consumes callbacks one by one in the order it expects them. startWithProducts queues a products
 * answer with one known and one unknown sku, and buyOnStoreScreen turns buyItem's started intent
 * into a live MyGamesBillingActivity whose WebView and JavaScript interface the tests then drive.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.billing.R;
import ru.pelraro.mrgservice.mygames.MyGamesBillingActivity;
import stub.LocalServer;

/** Billing (B4 set-up, B5 MyGames products, B6 MyGames purchase) from MRGService's start. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * A format string: %s is filled with the server url, so the market link the store screen later
     * loads points back at the LocalServer. priceAmount 1.99 is what the products test expects to
     * become priceMicros 1990000.
     */
    private static final String GEMS = "{\"productId\":\"gems\",\"localizedPrice\":\"1,99 $\",\"priceAmount\":1.99,"
            + "\"priceCurrency\":\"USD\",\"title\":\"Gems\",\"linkToMarket\":\"%s/market?lang=en\"}";

    private LocalServer server;
    private Activity game;
    /** The delegate's callbacks in order, each as {name, argument}. */
    private final List<Object[]> calls = new ArrayList<>();

    /**
     * Each callback only records; the assertions run in the test thread after await pulls out the
     * matching entry.
     */
    private final MRGSBillingDelegateEx delegate = new MRGSBillingDelegateEx() {
        public void onReceiveProductsResponce(MRGSBankProductsResponse r) { calls.add(new Object[] {"products", r}); }
        public void onReceiveProductsError(MRGSBankProductsResponse r) { calls.add(new Object[] {"productsError", r}); }
        public void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult r) { calls.add(new Object[] {"success", r}); }
        public void onReceiveFailedPurchase(MRGSBankPurchaseResult r) { calls.add(new Object[] {"failed", r}); }
        public void onReceivePendingPurchase(MRGSBankPurchaseResult r) { calls.add(new Object[] {"pending", r}); }
        public void onReceiveCancelledPurchase(MRGSBankPurchaseResult r) { calls.add(new Object[] {"cancelled", r}); }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private MRGSBilling start(Bundle options, Bundle params) throws Exception {
        // The MyGames backend is made once a process; each test has a new app, so it is made again.
        Field instance = MRGSMyGamesBilling.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        options.putString(MRGService.OPTION_HOST, server.url());
        MRGService.start(game, "app1", "secret1", options, params);
        // getInstance() changes with the billing option, so the delegate is set after start, on
        // whichever backend that start picked.
        MRGSBilling.getInstance().setDelegateEx(delegate);
        return MRGSBilling.getInstance();
    }

    /**
     * useMyGamesBillingOnly together with billing "google" still yields MRGSMyGamesBilling, as the
     * first assertion of setUpPicksTheBackendAndInitsItsStore shows.
     */
    private MRGSBilling startMyGames() throws Exception {
        Bundle options = new Bundle();
        options.putBoolean("useMyGamesBillingOnly", true);
        options.putString("billing", "google");
        return start(options, new Bundle());
    }

    /**
     * A null name leaves the billing option out entirely.
     */
    private Bundle billing(String name) {
        Bundle options = new Bundle();
        options.putString(MRGService.OPTION_HOST, server.url());
        if (name != null) {
            options.putString("billing", name);
        }
        return options;
    }

    /** Waits (bounded) for the delegate's callback of that name and takes it off the list. */
    @SuppressWarnings("unchecked")
    private <T> T await(String name) throws InterruptedException {
        // 500 rounds of idling, each followed by a 10 ms sleep, bound the wait at roughly five
        // seconds plus idle time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    // Removing the match keeps a later await for the same name from returning the
                    // same callback, as in the three "failed" waits of
                    // buyItemRefusesUnknownSkuMissingUserAndLongPayload.
                    calls.remove(call);
                    return (T) call[1];
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return after it is never reached.
        fail("no " + name + " callback; got " + calls.size() + " others");
        return null;
    }

    private MRGSBilling startWithProducts() throws Exception {
        MRGSBilling billing = startMyGames();
        // The request asks for gems and coins but the answer lists only gems, so coins should come
        // back as an invalid identifier.
        server.enqueue("/products/app1", 200, "{\"response\":{\"products\":[" + String.format(GEMS, server.url()) + "]}}");
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(Pair.create("gems", "consumable"),
                Pair.create("coins", "consumable"))));
        return billing;
    }

    /** buyItem up to the store screen, which is then created from the started intent. */
    private ActivityController<MyGamesBillingActivity> buyOnStoreScreen(MRGSBilling billing, String payload) {
        MRGSUsers.instance().setCurrentUserId("user7");
        billing.buyItem("gems", "consumable", payload);
        // buyItem is expected to start the store screen from game; building the screen from that
        // exact intent carries the product and payload into it.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MyGamesBillingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
    }

    @Test
    public void setUpPicksTheBackendAndInitsItsStore() throws Exception {
        // Before any start with another billing option, MRGSGoogleBillingV2 has not been
        // initialised with the app context.
        assertTrue(startMyGames() instanceof MRGSMyGamesBilling);
        assertEquals("my-games", MRGSBilling.getInstance().getBillingName());
        assertNotSame(MRGService.getAppContext(), MRGSGoogleBillingV2.instance().initContext);

        // Each start with a different billing option replaces the backend that getInstance()
        // returns.
        assertSame(MRGSGoogleBillingV2.instance(), start(billing("google"), new Bundle()));
        assertSame(MRGService.getAppContext(), MRGSGoogleBillingV2.instance().initContext);

        // Samsung is initialised only when its params enable it, with their operation mode.
        assertSame(MRGSSamsungIAP.instance(), start(billing("samsung"), new Bundle()));
        // With no MRGSSamsung params, MRGSSamsungIAP is chosen, but its initContext is still not
        // the app context.
        assertNotSame(MRGService.getAppContext(), MRGSSamsungIAP.instance().initContext);
        Bundle samsung = new Bundle();
        samsung.putString("enable", "true");
        samsung.putString("operationMode", "test");
        Bundle params = new Bundle();
        params.putBundle("MRGSSamsung", samsung);
        start(billing("samsung"), params);
        assertSame(MRGService.getAppContext(), MRGSSamsungIAP.instance().initContext);
        assertEquals("test", MRGSSamsungIAP.instance().operationMode);
        // isBillingAvailable is expected to report false for this backend here.
        assertEquals(false, MRGSBilling.getInstance().isBillingAvailable(game));
    }

    @Test
    public void bankCheckReceiptAnswersReachTheStore() throws Exception {
        start(billing("google"), new Bundle());
        List<String> checks = MRGSGoogleBillingV2.instance().receiptChecks;
        // Clearing first means only the four sends below can fill the list.
        checks.clear();
        String path = "/transfer/BankCheckReceipt";
        // Four answers in queue order: a stat-only one, a paid receipt with sq 7, a server
        // errorText and an HTTP 500 with no body; only the last three should reach the store.
        server.enqueue(path, 200, "{\"action\":\"BankCheckReceipt\",\"response\":\"stat\"}")
                .enqueue(path, 200, "{\"action\":\"BankCheckReceipt\",\"response\":\"paid\",\"sq\":\"7\"}")
                .enqueue(path, 200, "{\"action\":\"BankCheckReceipt\",\"errorText\":\"bad receipt\"}")
                .enqueue(path, 500, "");
        for (int i = 0; i < 4; i++) {
            MRGSMap get = new MRGSMap();
            get.put("action", "BankCheckReceipt");
            MRGSMap params = new MRGSMap();
            params.put("GET", get);
            MRGSMap request = new MRGSMap();
            request.put("params", params);
            MRGSMap flags = new MRGSMap();
            // The first one asks for statistics only: its answer gives no callback.
            flags.put("PAYMENT_STAT_ONLY", i == 0);
            request.put("SENDING_PARAMS", flags);
            MRGSTransferManager.addToSendingBuffer(request);
        }
        // The loop waits for three entries, not four, because the stat-only request yields none;
        // the size check afterwards confirms exactly three.
        for (int i = 0; i < 500 && checks.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("success sq=7: paid", checks.get(0));
        // The expected strings carry a code (5 for the errorText answer, 6 for the HTTP failure)
        // and the sq value: empty for the errorText answer and null for the HTTP 500.
        assertEquals("fail 5 sq=: [SrvAns]bad receipt", checks.get(1));
        assertTrue(checks.get(2), checks.get(2).startsWith("fail 6 sq=null: [NetProblem] BankCheckReceipt - HTTP 500"));
        assertEquals(3, checks.size());
    }

    @Test
    public void productsAreLoadedAndCachedBySku() throws Exception {
        MRGSBilling billing = startWithProducts();
        MRGSBankProductsResponse response = await("products");
        assertEquals(1, response.getItems().size());
        MRGSPurchaseItem gems = response.getItems().get(0);
        assertEquals("gems", gems.sku);
        assertEquals("consumable", gems.type);
        // 1.99 from the answer times 1,000,000 gives 1990000 micros, kept as a string.
        assertEquals("1990000", gems.priceMicros);
        assertEquals(Arrays.asList("coins"), response.getInvalidProductIdentifiers());
        // getProductInfo returns the very object from the response, so the cache keeps the parsed
        // items by sku.
        assertSame(gems, billing.getProductInfo("gems"));
        LocalServer.Request request = server.requests().get(server.requests().size() - 1);
        assertEquals("/products/app1", request.path);
        // The body is form-encoded, with one productIds[] entry per requested sku in request
        // order, followed by appVersion.
        assertTrue(request.bodyText(), request.bodyText().startsWith("productIds[]=gems&productIds[]=coins&appVersion="));

        // An empty request goes nowhere: error 3.
        int sent = server.requests().size();
        billing.requestProductsInfoWithRequest(new MRGSBillingEntities.MRGSBankProductsRequest());
        assertEquals(3, this.<MRGSBankProductsResponse>await("productsError").getError().getCode());
        // A server error: error 1 of the MyGames client.
        server.enqueue("/products/app1", 500, "");
        billing.getProductsInfoFromPurchaseInfo(new ArrayList<>(Arrays.asList(new MRGSPurchaseItem("gems"))));
        MRGSError error = this.<MRGSBankProductsResponse>await("productsError").getError();
        assertEquals(MRGSBillingError.MY_GAMES_DOMAIN + " 1", error.getDomain() + " " + error.getCode());
        // Only the server-error request reached the server; the empty request sent nothing, so the
        // count grew by one.
        assertEquals(sent + 1, server.requests().size());
    }

    @Test
    public void purchaseSucceedsOnTheStoreScreenWithTheSignedLink() throws Exception {
        MRGSBilling billing = startWithProducts();
        await("products");
        ActivityController<MyGamesBillingActivity> screen = buyOnStoreScreen(billing, "payload-1");
        WebView webView = screen.get().findViewById(R.id.web_view);

        // The link must start at the market url from the products answer, which the GEMS format
        // pointed at the LocalServer.
        String link = shadowOf(webView).getLastLoadedUrl();
        assertTrue(link, link.startsWith(server.url() + "/market?"));
        Uri uri = Uri.parse(link);
        assertEquals("app1 user7 Android payload-1 en", uri.getQueryParameter("appId") + " " + uri.getQueryParameter("userId")
                + " " + uri.getQueryParameter("platform") + " " + uri.getQueryParameter("developerPayload")
                + " " + uri.getQueryParameter("lang"));
        assertNotNull(uri.getQueryParameter("deviceId"));
        assertNotNull(uri.getQueryParameter("t"));
        // The signed data is everything between '?' and the trailing hash parameter; the hash is
        // the md5 of that data, the MRGSDefine value and the app secret, joined with '&'.
        String data = link.substring(link.indexOf('?') + 1, link.lastIndexOf("&hash="));
        assertEquals(MRGS.md5(data + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&secret1"),
                uri.getQueryParameter("hash"));

        // The store page's callback, then the screen closes.
        Object page = shadowOf(webView).getJavascriptInterface("MRGSBilling");
        // The callback is looked up by reflection on the object registered under the name
        // MRGSBilling, the name the page's script would use to call it.
        Method callback = page.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
        callback.setAccessible(true);
        callback.invoke(page, "{\"status\":\"successfulPurchase\",\"orderId\":\"order-1\"}");
        // The screen is finished and taken through the rest of its lifecycle before the await, as
        // when a user leaves the store page.
        screen.get().finish();
        screen.pause().stop().destroy();

        MRGSBankPurchaseResult result = await("success");
        assertEquals("gems payload-1 order-1", result.getProductIdentifier() + " " + result.getDeveloperPayload()
                + " " + result.getTransaction().getTransactionIdentifier());
        assertEquals("order-1", result.getPurchaseItem().transactionId);
        assertEquals(1, result.getPurchaseItem().resultCode);
    }

    @Test
    public void purchaseIsCancelledOrPending() throws Exception {
        MRGSBilling billing = startWithProducts();
        await("products");
        ActivityController<MyGamesBillingActivity> screen = buyOnStoreScreen(billing, "payload-2");
        // Closing the screen without any page callback is expected to report a cancellation with
        // error code 0.
        screen.get().finish();
        screen.pause().stop().destroy();
        MRGSBankPurchaseResult cancelled = await("cancelled");
        assertEquals("gems payload-2 0", cancelled.getProductIdentifier() + " " + cancelled.getDeveloperPayload()
                + " " + cancelled.getError().getCode());

        // A pending purchase as the store reports it.
        game.sendBroadcast(new Intent("ru.mrgservice.mygames.billing.PURCHASES_UPDATED").setPackage(game.getPackageName())
                .putExtra("response_code", 0)
                .putExtra("inapp_purchase_data", "{\"productId\":\"gems\",\"orderId\":\"order-2\",\"purchaseState\":2}"));
        // purchaseState 2 in the broadcast makes this a pending purchase; payload-2 is still
        // expected although the broadcast does not carry it, so it comes from the earlier buyItem.
        MRGSBankPurchaseResult pending = await("pending");
        assertEquals("gems payload-2 order-2", pending.getProductIdentifier() + " " + pending.getDeveloperPayload()
                + " " + pending.getTransaction().getTransactionIdentifier());
    }

    @Test
    public void buyItemRefusesUnknownSkuMissingUserAndLongPayload() throws Exception {
        MRGSBilling billing = startWithProducts();
        await("products");
        MRGSUsers.instance().setCurrentUserId("user7");
        // An sku not among the loaded products fails at once with code 3, the same code as an
        // empty products request.
        billing.buyItem("nope");
        MRGSBankPurchaseResult unknown = await("failed");
        assertEquals("nope 3", unknown.getProductIdentifier() + " " + unknown.getError().getCode());

        MRGSUsers.instance().setCurrentUserId(null);
        // With no current user, the purchase fails with the unknownUser error.
        billing.buyItem("gems");
        assertEquals(MRGSBillingError.unknownUser().getErrorText(),
                this.<MRGSBankPurchaseResult>await("failed").getError().getErrorText());

        MRGSUsers.instance().setCurrentUserId("user7");
        // A 256-character payload is refused as too long.
        char[] payload = new char[256];
        Arrays.fill(payload, 'x');
        billing.buyItem("gems", "consumable", new String(payload));
        MRGSError tooLong = this.<MRGSBankPurchaseResult>await("failed").getError();
        assertTrue(tooLong.getErrorText(), tooLong.getErrorText().contains("length exceeded"));
        // None of the three refused purchases started an activity.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
