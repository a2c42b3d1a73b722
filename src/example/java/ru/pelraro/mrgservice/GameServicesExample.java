/*
 * Drives MRGService under Robolectric against a LocalServer in four tests: transfer, remote
 * config, metrics and pay log; billing setup, products and a purchase through the store screen;
 * showcase load, show and close; CCPA, geo-IP and game center. Each test queues the server's
 * replies before the call that makes the request. It starts MRGService through startMRGService so
 * every request goes to the local server. It then waits with await, which runs the main looper
 * until a callback has recorded something. Results are printed; the only check is that each wait
 * ends within ten seconds.
 */
package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.billing.R;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.mygames.MyGamesBillingActivity;
import ru.pelraro.mrgservice.showcase.MRGSShowcase;
import ru.pelraro.mrgservice.showcase.MRGSShowcaseImpl;
import ru.pelraro.mrgservice.showcase.internal.data.RollerAds;
import ru.pelraro.mrgservice.showcase.internal.ui.showcase.ShowcaseActivity;
import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.ccpa.MRGSCCPAImpl;
import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.gc.MRGSGameCenter;
import stub.LocalServer;

/**
 * Plays the game's part: starts MRGService in its activity against the stand-in server
 * (stub.LocalServer) and runs the game-services jobs, printing what came back and what the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServicesExample {

    /**
     * Every start uses this app id and secret; APP_ID also appears in server paths such as
     * /config/, /metrics/ and /products/.
     */
    static final String APP_ID = "example-app";
    static final String APP_SECRET = "example-secret";

    /** Starts MRGService for the game's activity, its server pointed at the given LocalServer. */
    static MRGService startMRGService(LocalServer server, Activity activity, Bundle options, Bundle params) {
        // The host is written into the caller's Bundle, so the Bundle keeps it for a later start
        // with the same options.
        options.putString(MRGService.OPTION_HOST, server.url());
        return MRGService.start(activity, APP_ID, APP_SECRET, options, params);
    }

    /** Runs the main looper until the condition holds (10 seconds at most). */
    static void await(BooleanSupplier condition) {
        // The deadline is checked only between polls, so a condition that never holds fails with
        // AssertionError after about 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each poll advances the main looper's clock by 10 ms, letting posted and delayed work
            // run before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** B1 transfer, B2 remote config, B3 metrics and the pay log. */
    @Test
    public void core() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The activity is only created here; start and resume come after MRGService.start, so
            // the service exists when the activity's start callbacks run.
            ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
            Bundle options = new Bundle();
            options.putString("billing", "google"); // the MyGames backend is made once a process: billing() makes it
            MRGService service = startMRGService(server, game.get(), options, new Bundle());
            game.start().resume();
            // getConfig(APP_ID) shows the config URL built from the local host.
            System.out.println("start: config URL " + MRGService.getMRGSHost().getConfig(APP_ID)
                    + ", current activity " + service.getCurrentActivity());

            // B1: a request for an action, its answer routed to the delegate registered for it.
            server.enqueue("/transfer/example_echo", 200,
                    "{\"action\":\"example_echo\",\"response\":{\"echo\":\"hello\"},\"sq\":\"1\"}");
            // Both delegate methods append to b1, so the wait ends on success or failure.
            final StringBuilder b1 = new StringBuilder();
            service.registerTransferManagerDelegate("example_echo", new MRGSTransferManager.MRGSTransferManagerDelegate() {
                @Override
                public void uploadFinished(String data, MRGSMap sendData) {
                    b1.append("uploadFinished ").append(data);
                }

                @Override
                public void uploadFailed(MRGSMap udata, String error, MRGSMap sendData) {
                    b1.append("uploadFailed ").append(error);
                }
            });
            // The request nests as params.GET and params.POST; GET's action matches the delegate
            // key and the queued /transfer/example_echo path.
            MRGSMap get = new MRGSMap();
            get.put("action", "example_echo");
            MRGSMap post = new MRGSMap();
            post.put("text", "hello");
            MRGSMap params = new MRGSMap();
            params.put("GET", get);
            params.put("POST", post);
            MRGSMap request = new MRGSMap();
            request.put("params", params);
            // addToSendingBuffer is static and takes no service; the await after it runs the
            // looper while the request is sent and answered.
            MRGSTransferManager.addToSendingBuffer(request);
            await(() -> b1.length() > 0);
            System.out.println("B1 transfer: " + b1);

            // B2: the config request, its answer kept on disk and told to the listener.
            server.enqueue("/config/" + APP_ID, 200, "{\"action\":\"config\",\"response\":"
                    + "{\"bundleId\":\"ru.example.game\",\"platformNum\":2,\"showcase\":{\"hideHeader\":1}}}");
            // A one-element array lets the lambda store the config, because a captured local
            // variable must be effectively final.
            final MRGSConfig[] heard = new MRGSConfig[1];
            MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(config -> heard[0] = config);
            MRGSRemoteConfig.getInstance().updateConfig();
            await(() -> heard[0] != null);
            // The path and file name are joined with no separator, so getWritableAppPath's value
            // must end with one.
            File file = new File(MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
            System.out.println("B2 remote config: " + heard[0] + "; file " + file.getName() + " " + file.length()
                    + " bytes encoded; latest " + MRGSRemoteConfig.getInstance().getLatestConfig().getBundleId());

            // B3: a metric and the pay log, posted as JSON arrays ahead of the queue.
            server.always("/metrics/" + APP_ID, 200, new byte[0]);
            server.always("/events/" + APP_ID + "/paylog", 200, new byte[0]);
            // The count is taken before the calls, so the wait ends once exactly two more
            // requests, the metric post and the pay-log post, are recorded.
            int before = server.requests().size();
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            MRGSPayLog.log("buyItem", "example purchase started");
            MRGSPayLog.instance().sendToServer("example purchase declined");
            await(() -> server.requests().size() == before + 2);
            System.out.println("B3 metrics: sent");

            System.out.println("server got:");
            // Lists every request recorded in this test through each Request's toString, including
            // any the start made.
            for (LocalServer.Request got : server.requests()) {
                System.out.println("  " + got);
            }
        }
    }

    /** B4-B6: sets up billing, loads products and buys one through the store screen (playing the store page too). */
    @Test
    public void billing() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // setup() runs create, start and resume, so unlike core this activity is resumed
            // before MRGService starts.
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            Bundle options = new Bundle();
            options.putString("billing", "google");
            startMRGService(server, game, options, new Bundle());
            System.out.println("B4 billing set up: " + MRGSBilling.getInstance().getBillingName()
                    + ", available: " + MRGSBilling.getInstance().isBillingAvailable(game));
            // The reply is queued before the request is buffered; its action matches the GET
            // action below.
            server.enqueue("/transfer/BankCheckReceipt", 200, "{\"action\":\"BankCheckReceipt\",\"response\":\"receipt ok\",\"sq\":\"1\"}");
            MRGSMap get = new MRGSMap();
            get.put("action", "BankCheckReceipt");
            MRGSMap params = new MRGSMap();
            params.put("GET", get);
            MRGSMap request = new MRGSMap();
            request.put("params", params);
            MRGSTransferManager.addToSendingBuffer(request);
            // Ends when MRGSGoogleBillingV2's receiptChecks is no longer empty, which shows the
            // transfer answer reached that class.
            await(() -> !MRGSGoogleBillingV2.instance().receiptChecks.isEmpty());
            System.out.println("  BankCheckReceipt answer reached the store: " + MRGSGoogleBillingV2.instance().receiptChecks);

            // The same Bundle, which already holds the host and the billing name, gains
            // useMyGamesBillingOnly before a second start; getInstance is read afterwards, so it
            // reflects this start.
            options.putBoolean("useMyGamesBillingOnly", true);
            startMRGService(server, game, options, new Bundle());
            MRGSBilling billing = MRGSBilling.getInstance();
            System.out.println("B4 billing set up: " + billing.getBillingName());
            // Every delegate method increments one counter, so the waits count callbacks of any
            // kind: 1 after the products reply, 2 after the purchase.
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

            // The reply lists gems only, while gems and coins are both requested; linkToMarket
            // points back at the local server.
            server.enqueue("/products/" + APP_ID, 200, "{\"response\":{\"products\":[{\"productId\":\"gems\",\"localizedPrice\":\"1,99 $\","
                    + "\"priceAmount\":1.99,\"priceCurrency\":\"USD\",\"title\":\"100 gems\",\"linkToMarket\":\"" + server.url() + "/market\"}]}}");
            System.out.println("B5 products gems, coins:");
            billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(Pair.create("gems", "consumable"), Pair.create("coins", "consumable"))));
            await(() -> callbacks.get() == 1);
            // Prints the last recorded request, which the products call made.
            System.out.println("  server got: " + server.requests().get(server.requests().size() - 1));

            System.out.println("B6 buy gems as user7:");
            // The user id is set before buyItem, which names the product, its type and a developer
            // payload.
            MRGSUsers.instance().setCurrentUserId("user7");
            billing.buyItem("gems", "consumable", "order-for-level-3");
            // Robolectric records started activities without launching them, so the Intent from
            // buyItem is used to build MyGamesBillingActivity by hand.
            Intent intent = shadowOf(game).getNextStartedActivity();
            ActivityController<MyGamesBillingActivity> screen = Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
            WebView page = screen.get().findViewById(R.id.web_view);
            System.out.println("  store screen opens " + shadowOf(page).getLastLoadedUrl());
            // The store page calls back when the payment is made, then the player closes the screen.
            Object callback = shadowOf(page).getJavascriptInterface("MRGSBilling");
            // getJavascriptInterface returns Object, so the page callback is called by reflection;
            // setAccessible allows the call even if the method's class is not public.
            Method method = callback.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
            method.setAccessible(true);
            method.invoke(callback, "{\"status\":\"successfulPurchase\",\"orderId\":\"order-1\"}");
            screen.get().finish();
            // finish() alone does not run teardown under Robolectric; the controller then runs
            // pause, stop and destroy, and the wait expects the second delegate callback.
            screen.pause().stop().destroy();
            await(() -> callbacks.get() == 2);
        }
    }

    /** B7 showcase: content of two campaigns loaded from the server, shown on its screen and closed. */
    @Test
    public void showcase() throws Exception {
        try (LocalServer server = new LocalServer()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // One 8 by 8 PNG is served for all three campaign files.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            for (String name : new String[] {"summer", "winter", "arena"}) {
                server.always("/files/" + name + ".png", 200, png.toByteArray());
            }
            server.always("/metrics/" + APP_ID, 200, new byte[0]);
            String files = server.url() + "/files/";
            // Two campaigns with two and one files, all under the local /files/ paths, so three
            // images in all.
            server.enqueue("/transfer/iuas_check_campaign", 200, "{\"action\":\"iuas_check_campaign\",\"response\":"
                    + "{\"id\":\"42\",\"campaigns\":["
                    + "{\"id\":1,\"recipientId\":101,\"files\":[\"" + files + "summer.png\",\"" + files + "winter.png\"]},"
                    + "{\"id\":2,\"recipientId\":102,\"files\":[\"" + files + "arena.png\"]}]}}");

            ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
            Bundle options = new Bundle();
            options.putString("billing", "google"); // the MyGames backend is made once a process: billing() makes it
            startMRGService(server, game.get(), options, new Bundle());
            // The cast is needed because addLoadDelegate is called on MRGSShowcaseImpl, not on
            // MRGSShowcase.
            MRGSShowcaseImpl showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
            final StringBuilder out = new StringBuilder();
            showcase.addLoadDelegate(new MRGSShowcaseImpl.LoadDelegate() {
                @Override
                public void onAdvertisingLoaded(RollerAds rollerAds) {
                    out.append("delegate: loaded ").append(rollerAds).append("; ");
                }

                @Override
                public void onAdvertisingLoadingError() {
                    out.append("delegate: loading error; ");
                }
            });
            showcase.setNewContentListener(count -> out.append("new content: ").append(count).append("; "));
            showcase.setShowListener(() -> out.append("show listener: finished"));
            game.start().resume(); // the app starts: the showcase module loads the content
            // The delegate result and the new-content count arrive through separate callbacks, so
            // the wait needs both.
            await(() -> out.indexOf("delegate") >= 0 && out.indexOf("new content") >= 0);
            System.out.println("B7 showcase load: " + out + "canShowContent " + showcase.canShowContent());

            showcase.showContent();
            // showContent starts ShowcaseActivity from the game activity; the recorded Intent
            // builds it here.
            ActivityController<ShowcaseActivity> screen = Robolectric.buildActivity(ShowcaseActivity.class,
                    shadowOf(game.get()).getNextStartedActivity()).setup();
            ViewGroup content = screen.get().findViewById(R.id.mrgs_showcase_content);
            System.out.println("B7 showcase screen: " + content.getChildCount() + " images shown");
            // The close button's click, then the controller's teardown; the show listener is then
            // awaited.
            screen.get().findViewById(R.id.mrgs_showcase_close).performClick();
            screen.pause().stop().destroy();
            await(() -> out.indexOf("show listener") >= 0);
            System.out.println("B7 showcase closed: " + out.substring(out.indexOf("show listener")));

            // Clears what was loaded, and canShowContent is read again to compare with the value
            // printed after loading.
            showcase.clearLoadedData();
            System.out.println("B7 showcase cleared: canShowContent " + showcase.canShowContent());
            System.out.println("server got:");
            for (LocalServer.Request got : server.requests()) {
                System.out.println("  " + got);
            }
        }
    }

    /** B9 CCPA with B10 geo-IP, B8 game center. */
    @Test
    public void ccpaAndGameCenter() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Both replies are queued before MRGService starts: the start makes the geo-IP
            // request, and the activity's later start loads game center data.
            server.enqueue("/geoip", 200, "{\"country\":\"US\",\"region\":\"CA\"}");
            server.enqueue("/transfer/iuas_get_gamecenter", 200,
                    "{\"action\":\"iuas_get_gamecenter\",\"response\":{\"leaderboard\":[{\"name\":\"ann\",\"score\":42}]}}");
            ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
            Bundle options = new Bundle();
            options.putString("billing", "google"); // the MyGames backend is made once a process: billing() makes it
            startMRGService(server, game.get(), options, new Bundle());

            // B9: the user's preference, set and read back.
            MRGSCCPA ccpa = MRGSCCPA.getInstance(game.get());
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
            System.out.println("B9 CCPA preference: " + ccpa.getCCPAUserPreference());
            // A value that is none of the named constants; reading it back shows what is kept. The
            // constant is set again next, so the later steps start from not sharing.
            ccpa.setCCPAUserPreference(7);
            System.out.println("B9 CCPA preference after setting 7: " + ccpa.getCCPAUserPreference());
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);

            // B10 and B9: the country that the start fetched from the server's geo-IP info decides isUnderCCPA.
            await(ccpa::isUnderCCPA);
            // Polled with a method reference; it passes once isUnderCCPA returns true after the
            // US/CA reply, or fails after 10 seconds.
            System.out.println("B10 geo-IP fetched (US/CA): isUnderCCPA " + ccpa.isUnderCCPA());
            // B9: the stored preference reaches the privacy mediator when the CCPA state is made (the app's next launch).
            new MRGSCCPAImpl(game.get());
            System.out.println("B9 privacy mediator (not sharing): data sharing allowed " + PrivacyMediator.getShareData());
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
            // A new instance after the preference changes to share, so the second print shows the
            // effect of the new preference.
            new MRGSCCPAImpl(game.get());
            System.out.println("B9 privacy mediator (share): data sharing allowed " + PrivacyMediator.getShareData());

            // B8: the activity's start makes the game center load its data.
            game.start().resume();
            // The provider is taken once, and its getData is polled until the game center reply
            // has filled it.
            MRGSGameCenter.DataProvider provider = MRGSGameCenter.getInstance().getDataProvider();
            await(() -> provider.getData() != null);
            System.out.println("B8 game center data: " + provider.getData().asJsonString());
            for (LocalServer.Request got : server.requests()) {
                System.out.println("  server got " + got);
            }
        }
    }
}
