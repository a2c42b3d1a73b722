/*
 * Checks that MRGSGameCenter loads its data from the transfer endpoint when an activity starts.
 * start launches MRGService with a game-center params bundle and then moves the activity to
 * started, after which Await.until polls the data provider. The first test runs both the live and
 * the test-mode action, each against a fresh LocalServer; the second shows that a failed load
 * leaves the data null until another activity starts.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mrgservice.gc.MRGSGameCenter;
import stub.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSGameCenterTest {

    /** Starts MRGService (test mode or live) and its activity; the game center then loads its data. */
    private static MRGSGameCenter.DataProvider start(LocalServer server, boolean testMode) {
        // The activity is only created here; it is moved to started after MRGService.start, and
        // that start triggers the load.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
        Bundle options = new Bundle();
        options.putString(MRGService.OPTION_HOST, server.url());
        options.putBoolean("useMyGamesBillingOnly", true);
        Bundle gc = new Bundle();
        gc.putBoolean("testMode", testMode);
        Bundle params = new Bundle();
        params.putBundle("MRGSGameCenter", gc);
        MRGService.start(game.get(), "app1", "secret1", options, params);
        game.start();
        return MRGSGameCenter.getInstance().getDataProvider();
    }

    private static String answer(String action) {
        // The answer echoes its action as the board value, so the assertion proves which action
        // was requested and answered.
        return "{\"action\":\"" + action + "\",\"response\":{\"board\":\"" + action + "\"}}";
    }

    /** B8: onStart loads the data under the live action, or the test action in test mode; it reaches the data provider. */
    @Test
    public void onStartLoadsDataLiveAndInTestMode() throws Exception {
        for (boolean testMode : new boolean[] {false, true}) {
            String action = testMode ? "iuas_test_gamecenter" : "iuas_get_gamecenter";
            // Each pass closes its own server, so the second pass cannot be answered from the
            // first pass's queue.
            try (LocalServer server = new LocalServer()) {
                server.enqueue("/transfer/" + action, 200, answer(action));
                MRGSGameCenter.DataProvider provider = start(server, testMode);
                Await.until(() -> provider.getData() != null);
                assertEquals(action, provider.getData().get("board"));
            }
        }
    }

    /** A failed load reaches dataLoadingError and keeps no data; the next start asks again. */
    @Test
    public void dataErrorThenRetry() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A 500 first and a good answer second: the first start's load fails, and the load
            // triggered by the next activity gets the data.
            server.enqueue("/transfer/iuas_get_gamecenter", 500, "");
            server.enqueue("/transfer/iuas_get_gamecenter", 200, answer("iuas_get_gamecenter"));
            MRGSGameCenter.DataProvider provider = start(server, false);
            Await.until(() -> ShadowLog.getLogsForTag("MRGService").stream()
                    .anyMatch(log -> log.msg.equals("MRGSGameCenter data loading failed")));
            assertNull(provider.getData());
            // Setting up another activity is the next start that asks again.
            Robolectric.buildActivity(Activity.class).setup();
            Await.until(() -> provider.getData() != null);
        }
    }
}
