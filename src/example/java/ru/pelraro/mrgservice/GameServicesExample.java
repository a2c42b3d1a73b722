package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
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

    static final String APP_ID = "example-app";
    static final String APP_SECRET = "example-secret";

    /** Starts MRGService for the game's activity, its server pointed at the given LocalServer. */
    static MRGService startMRGService(LocalServer server, Activity activity, Bundle options, Bundle params) {
        options.putString(MRGService.OPTION_HOST, server.url());
        return MRGService.start(activity, APP_ID, APP_SECRET, options, params);
    }

    /** Runs the main looper until the condition holds (10 seconds at most). */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** B1 transfer, B2 remote config, B3 metrics and the pay log. */
    @Test
    public void core() throws Exception {
        try (LocalServer server = new LocalServer()) {
            ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
            MRGService service = startMRGService(server, game.get(), new Bundle(), new Bundle());
            game.start().resume();
            System.out.println("start: config URL " + MRGService.getMRGSHost().getConfig(APP_ID)
                    + ", current activity " + service.getCurrentActivity());

            // B1: a request for an action, its answer routed to the delegate registered for it.
            server.enqueue("/transfer/example_echo", 200,
                    "{\"action\":\"example_echo\",\"response\":{\"echo\":\"hello\"},\"sq\":\"1\"}");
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
            MRGSMap get = new MRGSMap();
            get.put("action", "example_echo");
            MRGSMap post = new MRGSMap();
            post.put("text", "hello");
            MRGSMap params = new MRGSMap();
            params.put("GET", get);
            params.put("POST", post);
            MRGSMap request = new MRGSMap();
            request.put("params", params);
            MRGSTransferManager.addToSendingBuffer(request);
            await(() -> b1.length() > 0);
            System.out.println("B1 transfer: " + b1);

            // B2: the config request, its answer kept on disk and told to the listener.
            server.enqueue("/config/" + APP_ID, 200, "{\"action\":\"config\",\"response\":"
                    + "{\"bundleId\":\"ru.example.game\",\"platformNum\":2,\"showcase\":{\"hideHeader\":1}}}");
            final MRGSConfig[] heard = new MRGSConfig[1];
            MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(config -> heard[0] = config);
            MRGSRemoteConfig.getInstance().updateConfig();
            await(() -> heard[0] != null);
            File file = new File(MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
            System.out.println("B2 remote config: " + heard[0] + "; file " + file.getName() + " " + file.length()
                    + " bytes encoded; latest " + MRGSRemoteConfig.getInstance().getLatestConfig().getBundleId());

            // B3: a metric and the pay log, posted as JSON arrays ahead of the queue.
            server.always("/metrics/" + APP_ID, 200, new byte[0]);
            server.always("/events/" + APP_ID + "/paylog", 200, new byte[0]);
            int before = server.requests().size();
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            MRGSPayLog.log("buyItem", "example purchase started");
            MRGSPayLog.instance().sendToServer("example purchase declined");
            await(() -> server.requests().size() == before + 2);
            System.out.println("B3 metrics: sent");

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
            server.enqueue("/geoip", 200, "{\"country\":\"US\",\"region\":\"CA\"}");
            server.enqueue("/transfer/iuas_get_gamecenter", 200,
                    "{\"action\":\"iuas_get_gamecenter\",\"response\":{\"leaderboard\":[{\"name\":\"ann\",\"score\":42}]}}");
            ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
            startMRGService(server, game.get(), new Bundle(), new Bundle());

            // B9: the user's preference, set and read back.
            MRGSCCPA ccpa = MRGSCCPA.getInstance(game.get());
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
            System.out.println("B9 CCPA preference: " + ccpa.getCCPAUserPreference());
            ccpa.setCCPAUserPreference(7);
            System.out.println("B9 CCPA preference after setting 7: " + ccpa.getCCPAUserPreference());
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);

            // B10 and B9: the country fetched from the server's geo-IP info decides isUnderCCPA.
            System.out.println("B9 isUnderCCPA before the fetch: " + ccpa.isUnderCCPA());
            ccpa.fetchCountyIfNeeded();
            await(ccpa::isUnderCCPA);
            System.out.println("B10 geo-IP fetched (US/CA): isUnderCCPA " + ccpa.isUnderCCPA());
            // B9: the stored preference reaches the privacy mediator when the CCPA state is made (the app's next launch).
            new MRGSCCPAImpl(game.get());
            System.out.println("B9 privacy mediator (not sharing): data sharing allowed " + PrivacyMediator.getShareData());
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
            new MRGSCCPAImpl(game.get());
            System.out.println("B9 privacy mediator (share): data sharing allowed " + PrivacyMediator.getShareData());

            // B8: the activity's start makes the game center load its data.
            game.start().resume();
            MRGSGameCenter.DataProvider provider = MRGSGameCenter.getInstance().getDataProvider();
            await(() -> provider.getData() != null);
            System.out.println("B8 game center data: " + provider.getData().asJsonString());
            for (LocalServer.Request got : server.requests()) {
                System.out.println("  server got " + got);
            }
        }
    }
}
