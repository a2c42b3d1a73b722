/*
 * Tests the analytics core end to end under Robolectric. Each test initializes Core against a
 * LocalServer, waits for the queue to settle, then checks stored rows, log lines or returned
 * values. Storage is read straight from its tables, and the helpers wait on the queue so that
 * asynchronous calls can be checked in order. Teardown drains again, resets the validator's config
 * so one test's excluded keys don't reach the next, and closes the server.
 */
package com.devtodev.analytics.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import analytics.event.dispatch.QueuedEventTracker;
import analytics.people.PeopleTracker;
import android.content.Context;
import app.analytics.event.storage.PaymentMark;
import app.analytics.event.storage.RestoreMark;
import app.people.PeopleCard;
import app.people.PeopleParameterLong;
import app.people.PeopleParameterString;
import app.people.PeopleValue;
import app.storage.packages.PackagesRecord;
import app.value.SelectRecords;
import app.value.Value;
import com.devtodev.analytics.internal.backend.BackendConfig;
import com.devtodev.analytics.internal.queue.QueueManager;
import com.devtodev.analytics.internal.storage.EventParam;
import com.devtodev.analytics.internal.storage.Storage;
import com.devtodev.analytics.internal.validator.Validator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import security.root.RootDetector;
import stub.LocalServer;

/** A1, A2, A4, A7 from the start (Core), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsStartTest {
    private LocalServer server;
    private Context context;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        context = RuntimeEnvironment.getApplication();
        // drain follows so that queued start-up work is done before the test body runs.
        Core.initialize(context, "test-key", server.url());
        drain();
    }

    @After
    public void stop() throws Exception {
        drain();
        // Validator is a shared singleton; without this reset, the exclusions set in one test
        // would apply in later ones.
        Validator.INSTANCE.setConfig(new BackendConfig(Collections.emptyMap()));
        server.close();
    }

    static void drain() throws InterruptedException {
        // Queues a task that opens the latch and waits up to 10 seconds for it, failing the test
        // on timeout; the tests count on work queued earlier having run by then.
        CountDownLatch done = new CountDownLatch(1);
        QueueManager.INSTANCE.runIncoming(() -> {
            done.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private List<SelectRecords> events() {
        // Reads every row of the events table, with no filter, as userId, code and eventJson
        // values.
        return new Storage(context).select("events", Arrays.asList("userId", "code", "eventJson"), Collections.emptyList(), Collections.emptyMap());
    }

    private static String logs() {
        StringBuilder text = new StringBuilder();
        // Robolectric's ShadowLog keeps what was logged, so the messages under the Analytics tag
        // can be searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) text.append(item.msg).append('\n');
        return text.toString();
    }

    private PeopleValue get(PeopleTracker people, String key) throws InterruptedException {
        AtomicReference<PeopleValue> got = new AtomicReference<>();
        // The value arrives through a callback; drain waits for it, and null is returned if the
        // callback gave null or had not run.
        people.getPeopleValue(key, value -> {
            got.set(value);
            return Unit.INSTANCE;
        });
        drain();
        return got.get();
    }

    @Test
    public void trackedEventsAreStoredWithTheirJson() throws Exception {
        QueuedEventTracker tracker = Core.INSTANCE.getEventTracker();
        tracker.trackProgress(1000L, 5);
        tracker.trackPurchase(2000L, 99, "tx-1");
        tracker.trackPushToken("token-1", true);
        drain();
        // Three calls give three rows in call order: progress, purchase, push token.
        List<SelectRecords> rows = events();
        assertEquals(3, rows.size());
        long userId = Core.INSTANCE.getServicesFactory().getUserId();
        assertEquals(new Value.LongValue(userId), rows.get(0).findValue("userId"));
        assertEquals(new Value.StringValue("pr"), rows.get(0).findValue("code"));
        JSONObject progress = new JSONObject(((Value.StringValue) rows.get(0).findValue("eventJson")).getValue());
        // trackProgress(1000L, 5) is stored as timestamp 1000 and pushId 5, and the purchase's
        // string goes under button.
        assertEquals(1000L, progress.getLong("timestamp"));
        assertEquals(5, progress.getInt("pushId"));
        JSONObject purchase = new JSONObject(((Value.StringValue) rows.get(1).findValue("eventJson")).getValue());
        assertEquals("po", purchase.getString("code"));
        assertEquals("tx-1", purchase.getString("button"));
        JSONObject token = new JSONObject(((Value.StringValue) rows.get(2).findValue("eventJson")).getValue());
        assertEquals("token-1", token.getString("token"));
        assertTrue(token.getBoolean("isAllowed"));
    }

    @Test
    public void aNewStartKeepsTheProjectAndUserOfItsKey() throws Exception {
        long userId = Core.INSTANCE.getServicesFactory().getUserId();
        // Starting again with the same key keeps the user id; a different key yields a different
        // user.
        Core.initialize(context, "test-key", server.url());
        drain();
        assertEquals(userId, Core.INSTANCE.getServicesFactory().getUserId());
        Core.initialize(context, "other-key", server.url());
        drain();
        assertNotEquals(userId, Core.INSTANCE.getServicesFactory().getUserId());
    }

    @Test
    public void queuedTrackerWithoutDelegateLogsAndStoresNothing() throws Exception {
        // A tracker made outside Core has no delegate, so it only logs an error naming
        // trackPurchase.
        new QueuedEventTracker().trackPurchase(1L, 2, "tx");
        drain();
        assertTrue(logs().contains("In the trackPurchase method an error has occurred: The SDK is not initialized yet!"));
        assertTrue(events().isEmpty());
    }

    @Test
    public void peoplePropertiesAreSetAndReadBack() throws Exception {
        PeopleTracker people = Core.INSTANCE.getPeopleTracker();
        // Keys are matched without regard to case: "NAME" is read back as "Name" and recorded as
        // "name".
        people.setPeopleValueWithFallback("NAME", new PeopleParameterString("Bob"), "setName");
        people.setPeopleValueWithFallback("Age", new PeopleParameterString("old"), "setAge");
        people.setPeopleValueWithFallback("stars", new PeopleParameterLong(3L), "setValue");
        drain();
        assertEquals(new PeopleParameterString("Bob"), get(people, "Name"));
        // The string given to "Age" through setAge is not kept, so reading "age" gives null, as
        // does a key that was never set.
        assertNull(get(people, "age"));
        assertEquals(new PeopleParameterLong(3L), get(people, "stars"));
        assertNull(get(people, "never-set"));
        List<SelectRecords> cards = new Storage(context).select("peopleCards", Arrays.asList("changedKeys", "updated"),
                Collections.emptyList(), Collections.emptyMap());
        // Only the kept keys are listed as changed, in lowercase and in set order (name, then
        // stars), and updated is stored as 1.
        assertEquals(new Value.StringValue("[\"name\",\"stars\"]"), cards.get(0).findValue("changedKeys"));
        assertEquals(new Value.LongValue(1L), cards.get(0).findValue("updated"));
    }

    @Test
    public void excludedKeysAreDroppedAndAMissingServiceIsReported() throws Exception {
        Map<String, java.util.Set<String>> excluded = Collections.singletonMap("pe", Collections.singleton("secret"));
        // Excludes "secret" under the "pe" code for this test only; stop resets it.
        Validator.INSTANCE.setConfig(new BackendConfig(excluded));
        PeopleTracker people = Core.INSTANCE.getPeopleTracker();
        // validateSetParameter returns null to reject an excluded key, a long under setCheater, or
        // a blank key; an accepted key comes back lowercased, so "EMAIL" becomes "email".
        assertNull(people.validateSetParameter("secret", new PeopleParameterString("x"), "setValue"));
        assertEquals("email", people.validateSetParameter("EMAIL", new PeopleParameterString("a@b.c"), "setEmail").getKey());
        assertNull(people.validateSetParameter("cheater", new PeopleParameterLong(1L), "setCheater"));
        assertNull(people.validateSetParameter(" ", new PeopleParameterLong(1L), "setValue"));
        // A PeopleTracker made outside Core logs an error naming the method passed as fallback,
        // here setStars.
        new PeopleTracker().setPeopleValueWithFallback("stars", new PeopleParameterLong(1L), "setStars");
        drain();
        assertTrue(logs().contains("In the setStars method an error has occurred"));
    }

    @Test
    public void modelRowsAreWrittenAndReadBack() throws Exception {
        Storage storage = new Storage(context);
        Map<String, PeopleValue> properties = new LinkedHashMap<>();
        properties.put("name", new PeopleParameterString("Ann"));
        // insert returns the row with the id it was given, which the read must match.
        PeopleCard card = storage.insert("peopleCards", new PeopleCard(-1, 5, "", properties, new ArrayList<>(), true, false));
        // Selected by userId 5 through the PeopleCard factory; the last argument is a callback
        // that does nothing.
        PeopleCard cardBack = storage.select("peopleCards", where("userId", new Value.LongValue(5)), PeopleCard::new, (c, r) -> Unit.INSTANCE).get(0);
        assertEquals(card.getIdKey(), cardBack.getIdKey());
        // The properties map is stored as the JSON the mapper gives for it.
        assertEquals(app.mapper.MapperKt.toJson(properties), cardBack.getJson());
        assertTrue(cardBack.getUpdated());

        PackagesRecord report = storage.insert("reports", new PackagesRecord(-1, 5, "{\"packages\":[]}", Collections.emptyList(), "uuid-1"));
        PackagesRecord reportBack = storage.select("reports", where("uuid", new Value.StringValue("uuid-1")),
                () -> new PackagesRecord(-1, -1, null, Collections.emptyList(), ""), (c, r) -> Unit.INSTANCE).get(0);
        assertEquals(report.getIdKey(), reportBack.getIdKey());
        assertEquals("{\"packages\":[]}", reportBack.getPackagesJson());

        PaymentMark mark = storage.insert("paymentMarks", new PaymentMark(-1, 3, "order-1"));
        // The selected list must equal one holding only the inserted mark, so the table has that
        // row alone.
        assertEquals(Collections.singletonList(mark), storage.select("paymentMarks", Collections.emptyList(),
                () -> new PaymentMark(-1, -1, ""), (c, r) -> Unit.INSTANCE));

        RestoreMark restore = storage.insert("subscriptions", new RestoreMark(-1, 3, true));
        RestoreMark restoreBack = storage.select("subscriptions", Collections.emptyList(), () -> new RestoreMark(-1, -1, false), (c, r) -> Unit.INSTANCE).get(0);
        assertEquals(restore.getIdKey(), restoreBack.getIdKey());
        assertTrue(restoreBack.getAlreadySendRestoreEvent());
    }

    @Test
    public void whereClausesMatchEveryParamAndUpdatesChangeTheRow() throws Exception {
        Storage storage = new Storage(context);
        storage.insert("paymentMarks", new PaymentMark(-1, 3, "order-1"));
        PaymentMark other = storage.insert("paymentMarks", new PaymentMark(-1, 4, "order-1"));
        storage.insert("paymentMarks", new PaymentMark(-1, 4, "order-2"));
        // Both params must match: project 4 with order-1 picks only the second row, not project
        // 3's order-1 or project 4's order-2.
        List<EventParam> where = new ArrayList<>(where("projectId", new Value.LongValue(4)));
        where.add(new EventParam("orderId", new Value.StringValue("order-1")));
        assertEquals(Collections.singletonList(other), storage.select("paymentMarks", where, () -> new PaymentMark(-1, -1, ""), (c, r) -> Unit.INSTANCE));
        other.setOrderId("order-9");
        // update returns the number of rows changed, which is 1 here.
        assertEquals(1, storage.update("paymentMarks", other));
        // The first project 4 row returned is the updated one, inserted before the order-2 row, so
        // it now reads order-9.
        assertEquals("order-9", storage.select("paymentMarks", where("projectId", new Value.LongValue(4)),
                () -> new PaymentMark(-1, -1, ""), (c, r) -> Unit.INSTANCE).get(0).getOrderId());
    }

    private static List<EventParam> where(String name, Value value) {
        return Collections.singletonList(new EventParam(name, value));
    }

    @Test
    public void rootCheckFollowsTestKeysAndSuBinaries() {
        // Build tags of test-keys alone make the device count as rooted; with release-keys the
        // check finds nothing here.
        ShadowBuild.setTags("test-keys");
        assertTrue(RootDetector.Companion.isDeviceRooted());
        ShadowBuild.setTags("release-keys");
        assertFalse(RootDetector.Companion.isDeviceRooted());
    }
}
