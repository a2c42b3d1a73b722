/*
 * Drives MRGSShowcaseImpl against LocalServer: loadContent sends a campaign check, the answer
 * lists campaigns whose files are fetched from the same server, and the outcome reaches the
 * LoadDelegate added in setUp, which writes it into results. The tests cover showing and closing
 * the screen, cache clean-up on reload, error reporting, new-content counting, reuse of cached
 * content for six hours and clearing of loaded data. Each test asserts only after Await.until has
 * seen the expected result.
 */
package ru.pelraro.mrgservice.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.Await;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.billing.R;
import ru.pelraro.mrgservice.showcase.internal.data.RollerAds;
import ru.pelraro.mrgservice.showcase.internal.data.storage.ShowcaseStorage;
import ru.pelraro.mrgservice.showcase.internal.ui.showcase.ShowcaseActivity;
import ru.pelraro.mrgservice.showcase.internal.utils.AdsImageUtils;
import stub.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {

    private static final String CHECK = "/transfer/iuas_check_campaign";

    /**
     * Delegate events in the order they arrive, as "loaded <set id> <campaign count>" or "error".
     */
    private final List<String> results = new ArrayList<>();
    private LocalServer server;
    private Application app;
    private MRGSShowcaseImpl showcase;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG is served for /f/a, /f/b and /f/c on every request, not just once, so repeated
        // loads can download the files again; any other path gets 404.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String file : new String[] {"/f/a", "/f/b", "/f/c"}) {
            server.always(file, 200, png.toByteArray());
        }
        app = RuntimeEnvironment.getApplication();
        Await.start(server);
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        showcase.addLoadDelegate(new MRGSShowcaseImpl.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded(RollerAds rollerAds) {
                results.add("loaded " + rollerAds.getId() + " " + rollerAds.getCampaigns().size());
            }

            @Override
            public void onAdvertisingLoadingError() {
                results.add("error");
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * For example, set("5", c) gives {"id":"5","campaigns":[c]}.
     */
    private String set(String id, String... campaigns) {
        return "{\"id\":\"" + id + "\",\"campaigns\":[" + String.join(",", campaigns) + "]}";
    }

    /**
     * campaign(2, 11, "/f/b") gives {"id":2,"recipientId":11,"files":["<server url>/f/b"]}; with
     * no paths, files is an empty array.
     */
    private String campaign(int id, int recipientId, String... paths) {
        StringBuilder files = new StringBuilder();
        for (String path : paths) {
            files.append(files.length() > 0 ? "," : "").append('"').append(server.url()).append(path).append('"');
        }
        return "{\"id\":" + id + ",\"recipientId\":" + recipientId + ",\"files\":[" + files + "]}";
    }

    /**
     * Queues one campaign-check answer with the set as its response; each request to that path
     * uses up one, and an empty queue gives 404.
     */
    private void answer(String set) {
        server.enqueue(CHECK, 200, "{\"action\":\"iuas_check_campaign\",\"response\":" + set + "}");
    }

    private int requests(String path) {
        return (int) server.requests().stream().filter(request -> request.path.equals(path)).count();
    }

    private String lastBody(String path) {
        // Reduces to the last matching request; get() throws if there is none.
        return server.requests().stream().filter(request -> request.path.equals(path))
                .reduce((first, second) -> second).get().bodyText();
    }

    private void loadTwoCampaigns() {
        answer(set("5", campaign(1, 10, "/f/a"), campaign(2, 11, "/f/b", "/f/c")));
        showcase.loadContent(false);
        Await.until(() -> results.contains("loaded 5 2"));
    }

    @Test
    public void gameLoadsShowsAndClosesTheShowcase() {
        // Slot 0 holds the last new-content count and slot 1 counts show-listener calls.
        int[] newContent = {0, 0};
        showcase.setNewContentListener(count -> newContent[0] = count);
        showcase.setShowListener(() -> newContent[1]++);
        answer(set("5", campaign(1, 10, "/f/a"), campaign(2, 11, "/f/b", "/f/c")));

        // Only setting up a game activity comes between queueing the answer and waiting, so that
        // alone starts the load.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        Await.until(() -> results.contains("loaded 5 2"));
        assertEquals(2, newContent[0]);
        assertTrue(showcase.canShowContent());

        showcase.showContent();
        // The screen is built from the intent that showContent started from the game activity.
        ActivityController<ShowcaseActivity> screen = Robolectric.buildActivity(ShowcaseActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        // The set has three files in all, and the content view is expected to hold three children.
        assertEquals(3, ((ViewGroup) screen.get().findViewById(R.id.mrgs_showcase_content)).getChildCount());
        screen.get().findViewById(R.id.mrgs_showcase_close).performClick();
        screen.pause().stop().destroy();
        Await.until(() -> newContent[1] == 1);
    }

    @Test
    public void reloadRemovesTheFilesOfAGoneCampaignAndSendsTheHistory() {
        loadTwoCampaigns();
        File cache = AdsImageUtils.getCacheDir(app);
        // Two campaigns leave two entries in the cache folder.
        assertEquals(2, cache.list().length);
        // The screen is opened before the reload; the reload's request then carries both campaign
        // ids as history.
        Robolectric.buildActivity(ShowcaseActivity.class).setup();

        answer(set("5", campaign(2, 11, "/f/b", "/f/c")));
        showcase.loadContent(true);
        Await.until(() -> results.contains("loaded 5 1"));
        // Campaign 1 is missing from the new answer, so only the entry for campaign_2 is left.
        assertEquals("[campaign_2]", Arrays.toString(cache.list()));
        assertTrue(showcase.canShowContent());
        // The body is form-encoded, so each history[] entry reads history%5B%5D.
        assertTrue(lastBody(CHECK).contains("history%5B%5D=1&history%5B%5D=2"));
    }

    @Test
    public void failedRequestAndFailedFileReachTheDelegateError() {
        // A 500 answer reports an error to the delegate.
        server.enqueue(CHECK, 500, "");
        showcase.loadContent(false);
        Await.until(() -> results.contains("error"));

        // /f/missing is not served, so its download gets 404 and the load of set 6 is reported as
        // an error too.
        answer(set("6", campaign(3, 12, "/f/missing")));
        showcase.loadContent(false);
        Await.until(() -> results.size() == 2);
        assertEquals("[error, error]", results.toString());
        assertFalse(showcase.canShowContent());
    }

    @Test
    public void compareContentCountsNewRecipientsOfTheSameSet() {
        // Worked numbers: fresh has recipients 10, 11, 12 and 12. Against shown, which is the same
        // set 5 with recipients 10 and 12, only 11 is new, giving 1. Against set 6 or null, all
        // three distinct recipients count, giving 3.
        RollerAds fresh = RollerAds.fromMRGSMap(MRGSJson.mapWithString(
                set("5", campaign(1, 10), campaign(2, 11), campaign(3, 12), campaign(4, 12))));
        RollerAds shown = RollerAds.fromMRGSMap(MRGSJson.mapWithString(set("5", campaign(1, 10), campaign(3, 12))));
        RollerAds other = RollerAds.fromMRGSMap(MRGSJson.mapWithString(set("6", campaign(1, 10), campaign(3, 12))));
        assertEquals(1, showcase.compareContent(fresh, shown));
        assertEquals(3, showcase.compareContent(fresh, other));
        assertEquals(3, showcase.compareContent(fresh, null));
    }

    @Test
    public void cachedContentIsReusedForUnderSixHours() {
        loadTwoCampaigns();
        long now = System.currentTimeMillis();
        // Five hours after the last load, loadContent answers from the cache and reports set 5
        // again without a second campaign check.
        app.getSharedPreferences("mrgs_showcase", 0).edit().putLong("last_loaded_time", now - TimeUnit.HOURS.toMillis(5)).commit();
        showcase.loadContent(false);
        Await.until(() -> results.size() == 2);
        assertEquals("[loaded 5 2, loaded 5 2]", results.toString());
        assertEquals(1, requests(CHECK));

        // At six hours the content is fetched again; no answer is queued, so only the request is
        // awaited.
        app.getSharedPreferences("mrgs_showcase", 0).edit().putLong("last_loaded_time", now - TimeUnit.HOURS.toMillis(6)).commit();
        showcase.loadContent(false);
        Await.until(() -> requests(CHECK) == 2);
    }

    @Test
    public void clearLoadedDataDropsTheSetTheFilesAndTheTestCampaign() {
        loadTwoCampaigns();
        showcase.showContent(7);
        showcase.clearLoadedData();
        assertFalse(AdsImageUtils.getCacheDir(app).exists());
        assertNull(new ShowcaseStorage(app).readLastLoadedRollerAds());
        assertFalse(showcase.canShowContent());

        answer(set("5", campaign(1, 10, "/f/a")));
        showcase.loadContent(false);
        Await.until(() -> results.contains("loaded 5 1"));
        // The next load goes to the server again, as the second campaign check, even though the
        // last load was moments ago.
        assertEquals(2, requests(CHECK));
    }
}
