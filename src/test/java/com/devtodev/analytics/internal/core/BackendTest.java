/*
 * Exercises the backend layer against a LocalServer that answers each path from a queue of status
 * and body pairs. start initializes Core, whose startup sends the config request and gets the
 * first queued answer. It then takes the BackendApi that Core built, so the tests can call it
 * directly with a fixed payload. The tests cover the startup config request, how stored events are
 * uploaded and kept after a failed upload, how each backend call maps status codes and bodies to
 * results, and how ReportService reruns or drops a send requested while one is in flight.
 */
package com.devtodev.analytics.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import analytics.messaging.model.MessagingButton;
import analytics.messaging.model.MessagingCategories;
import analytics.messaging.model.MessagingCategory;
import android.content.Context;
import android.util.Base64;
import app.sdk.analytics.core.backend.api.BackendApi;
import app.sdk.analytics.core.backend.api.Identification;
import app.sdk.analytics.core.backend.api.IdentificationError;
import app.sdk.analytics.core.backend.api.IdentificationNone;
import app.sdk.analytics.core.backend.api.IdentificationResult;
import app.sdk.analytics.core.backend.api.ReportResult;
import app.sdk.analytics.core.backend.api.RequestPayload;
import app.value.Value;
import com.devtodev.analytics.external.anticheat.DTDReceiptStatus;
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse;
import com.devtodev.analytics.internal.backend.BackendConfig;
import com.devtodev.analytics.internal.backend.ConfigErr;
import com.devtodev.analytics.internal.backend.ConfigNoConnection;
import com.devtodev.analytics.internal.backend.Identifiers;
import com.devtodev.analytics.internal.services.ReportService;
import com.devtodev.analytics.internal.storage.EventParam;
import com.devtodev.analytics.internal.storage.Storage;
import com.devtodev.analytics.internal.validator.Validator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.LocalServer;

/** A5 and A6 from the start (Core) against the stub server, then each call's answers and the report flags. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private LocalServer server;
    private Context context;
    private BackendApi backend;
    private RequestPayload payload;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        // The exclusion list in this answer is what the first test sees applied in the Validator;
        // it must be queued before Core.initialize, which sends the config request.
        server.enqueue("/v2/analytics/config", 200, "{\"exclude\":{\"pe\":[\"secret\"]}}");
        context = RuntimeEnvironment.getApplication();
        Core.initialize(context, "app-1", server.url());
        // Lets the startup work queued by initialize finish, so the config request has been made
        // and applied before any test body runs.
        AnalyticsStartTest.drain();
        backend = Core.INSTANCE.getServicesFactory().getBackend();
        // A user id and a devtodev id of 42 give the identification test header values to check,
        // and the JSON body is what sendReport must forward unchanged.
        payload = new RequestPayload("{\"a\":1}", new Identifiers("dev-1", null, "user-1", null, 42L, null, null));
    }

    @After
    public void stop() {
        // The Validator is a shared singleton, so the exclusion set by start's config is cleared
        // here to keep it from leaking into other tests.
        Validator.INSTANCE.setConfig(new BackendConfig(Collections.emptyMap()));
        server.close();
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoder from adding a line break, so the result can be compared to a
        // header value as is.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, checking the condition before each sleep, and fails with "timed out"
        // once 10 seconds pass without it holding.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.nanoTime() < end);
        }
    }

    private int rows(String table) {
        // Counts every row of the table by selecting only the _id column with no conditions.
        return new Storage(context).select(table, Collections.singletonList("_id"), Collections.emptyList(), Collections.emptyMap()).size();
    }

    @Test
    public void startFetchesTheConfigWithAppIdAndIdentifierHeaders() {
        assertTrue(Validator.INSTANCE.isExcluded("pe", "secret"));
        // Index 0 is the config request sent during start, since nothing else has reached the
        // server yet.
        LocalServer.Request sent = server.requests().get(0);
        assertEquals("POST /v2/analytics/config", sent.method + " " + sent.path);
        assertEquals("appId=app-1", sent.query);
        // Identifier headers carry the Base64 of the raw value, as X-Id-Encoding announces, and
        // the config request's body is an empty JSON object.
        assertEquals(b64(Core.INSTANCE.getServicesFactory().getIdentifiers().getDeviceId()), sent.header("DeviceId"));
        assertEquals("base64", sent.header("X-Id-Encoding"));
        assertEquals("{}", sent.bodyText());
    }

    @Test
    public void trackedEventsAreUploadedAsAReportAndRemovedOnceReceived() throws Exception {
        // The first upload is answered 500 and the next 200; with the config request at index 0,
        // the failed upload is the second request.
        server.enqueue("/v2/analytics/report", 500, "").enqueue("/v2/analytics/report", 200, "");
        ReportService reports = Core.INSTANCE.getServicesFactory().getReportService();
        Core.INSTANCE.getEventTracker().trackProgress(1000L, 4);
        AnalyticsStartTest.drain();
        // Waiting for the send to end as well as for the request ensures the failure was fully
        // handled before the tables are counted.
        await(() -> server.requests().size() == 2 && !reports.isSending());
        // After the failed upload the tracked event is still stored and no report row is left, so
        // the event goes out again with the next report.
        assertEquals(1, rows("events"));
        assertEquals(0, rows("reports"));
        Core.INSTANCE.getEventTracker().trackPurchase(2000L, 99, "tx-1");
        AnalyticsStartTest.drain();
        // The second upload succeeds, so both stored events are removed.
        await(() -> rows("events") == 0);
        LocalServer.Request sent = server.requests().get(2);
        assertEquals("/v2/analytics/report", sent.path);
        assertEquals("appId=app-1", sent.query);
        // Both events travel in the first package in tracking order: the progress event with its
        // timestamp, then the purchase whose third argument appears as "button".
        JSONObject pack = new JSONObject(sent.bodyText()).getJSONArray("packages").getJSONObject(0);
        assertEquals(1000L, pack.getJSONArray("events").getJSONObject(0).getLong("timestamp"));
        assertEquals("tx-1", pack.getJSONArray("events").getJSONObject(1).getString("button"));
        assertEquals(0, rows("reports"));
    }

    @Test
    public void eachCallMapsTheServersAnswers() throws Exception {
        String config = "/v2/analytics/config", ident = "/v2/analytics/identification", verify = "/v2/verify/payment";
        // 500 reads as no connection, while 422 and a 200 whose body is not JSON both read as a
        // config error.
        server.enqueue(config, 500, "").enqueue(config, 422, "").enqueue(config, 200, "not json");
        assertSame(ConfigNoConnection.INSTANCE, backend.fetchConfig("app-1", payload));
        assertSame(ConfigErr.INSTANCE, backend.fetchConfig("app-1", payload));
        assertSame(ConfigErr.INSTANCE, backend.fetchConfig("app-1", payload));

        server.enqueue(ident, 200, "{\"devtodevId\":7,\"timestamp\":9}").enqueue(ident, 422, "")
                .enqueue(ident, 403, "").enqueue(ident, 200, "{}");
        Identification id = (Identification) backend.fetchIdentification("app-1", payload);
        assertEquals(7L, id.getDevtodevId());
        // The body has no cross-platform id, so it stays null.
        assertNull(id.getCrossPlatformDevtodevId());
        assertEquals(Long.valueOf(9), id.getTimestamp());
        assertEquals(422, ((IdentificationError) backend.fetchIdentification("app-1", payload)).getResponseCode());
        IdentificationResult error = backend.fetchIdentification("app-1", payload);
        assertEquals(403, ((IdentificationError) error).getResponseCode());
        // A 200 without devtodevId gives IdentificationNone rather than an Identification.
        assertSame(IdentificationNone.INSTANCE, backend.fetchIdentification("app-1", payload));
        LocalServer.Request sent = server.requests().get(server.requests().size() - 1);
        assertEquals(b64("user-1"), sent.header("UserId"));
        // The id 42 is sent as the Base64 of its decimal text, and the null previous user id sends
        // no header at all.
        assertEquals(b64("42"), sent.header("DevtodevId"));
        assertNull(sent.header("PreviousUserId"));

        // Categories keep their order and buttons keep id, activation mode and text; a category
        // with an empty button list is kept.
        server.enqueue("/v2/messaging/config", 200, "{\"pushCategories\":{\"version\":2,\"categories\":["
                + "{\"id\":\"c1\",\"buttons\":[{\"id\":\"b1\",\"activationMode\":\"foreground\",\"text\":\"Open\"},"
                + "{\"id\":\"b2\",\"activationMode\":\"background\",\"text\":\"Later\"}]},{\"id\":\"c2\",\"buttons\":[]}]}}");
        MessagingCategories categories = backend.fetchMessagingConfig("app-1", payload);
        assertEquals(Arrays.asList(
                new MessagingCategory("c1", Arrays.asList(new MessagingButton("b1", "foreground", "Open"), new MessagingButton("b2", "background", "Later"))),
                new MessagingCategory("c2", Collections.emptyList())), categories.getCategories());
        // With no answer queued for this call, the result is an empty category list, not null.
        assertTrue(backend.fetchMessagingConfig("app-1", payload).getCategories().isEmpty());

        // Answers in order: status 0 with a result, status 1 without one, an unknown status 7, a
        // body that is not JSON, and a 500.
        server.enqueue(verify, 200, "{\"status\":0,\"verificationResult\":\"ok\"}").enqueue(verify, 200, "{\"status\":1}")
                .enqueue(verify, 200, "{\"status\":7}").enqueue(verify, 200, "{oops").enqueue(verify, 500, "");
        DTDVerifyResponse valid = backend.verifyPayment("app-1", payload);
        assertEquals(DTDReceiptStatus.ReceiptValid, valid.getReceiptStatus());
        assertEquals("ok", valid.getVerificationResult());
        DTDVerifyResponse notValid = backend.verifyPayment("app-1", payload);
        assertEquals(DTDReceiptStatus.ReceiptNotValid, notValid.getReceiptStatus());
        // A missing verificationResult becomes an empty string.
        assertEquals("", notValid.getVerificationResult());
        // An unknown status and an HTTP error both map to a server error, while an unreadable body
        // maps to an internal error.
        assertEquals(DTDReceiptStatus.ReceiptServerError, backend.verifyPayment("app-1", payload).getReceiptStatus());
        assertEquals(DTDReceiptStatus.ReceiptInternalError, backend.verifyPayment("app-1", payload).getReceiptStatus());
        assertEquals(DTDReceiptStatus.ReceiptServerError, backend.verifyPayment("app-1", payload).getReceiptStatus());

        server.enqueue("/v2/analytics/report", 202, "").enqueue("/v2/analytics/report", 400, "");
        // 202 counts as success and 400 as failure, and the request body is the payload's JSON
        // unchanged.
        assertSame(ReportResult.ReportSuccess.INSTANCE, backend.sendReport("app-1", payload, "r-1"));
        assertSame(ReportResult.ReportFailure.INSTANCE, backend.sendReport("app-1", payload, "r-2"));
        assertEquals("{\"a\":1}", server.requests().get(server.requests().size() - 1).bodyText());
    }

    /** A send that blocks until released, answering what the test sets. */
    private static final class HeldBackend implements BackendApi {
        /**
         * Every JSON body handed to sendReport, in call order; synchronized because sends run on a
         * thread other than the test's.
         */
        final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        /**
         * One permit per send that enters sendReport, so the test can wait until a send is in
         * flight.
         */
        final Semaphore entered = new Semaphore(0);
        /**
         * Volatile so the sending thread sees the latch the test swaps in between phases; a send
         * blocks until it is counted down or 10 seconds pass.
         */
        volatile CountDownLatch release = new CountDownLatch(1);
        volatile ReportResult answer = ReportResult.ReportSuccess.INSTANCE;

        @Override public ReportResult sendReport(String appId, RequestPayload message, String uuid) {
            bodies.add(message.getJson());
            // The permit is released before blocking, so the test learns a send has started while
            // it is still held.
            entered.release();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return answer;
        }
        /**
         * Only sendReport is exercised; the other calls answer null.
         */
        @Override public BackendConfig fetchConfig(String appId, RequestPayload message) { return null; }
        @Override public IdentificationResult fetchIdentification(String appId, RequestPayload message) { return null; }
        @Override public DTDVerifyResponse verifyPayment(String appId, RequestPayload message) { return null; }
        @Override public MessagingCategories fetchMessagingConfig(String appId, RequestPayload message) { return null; }
    }

    @Test
    public void aSendAskedForDuringASendRunsOnceMoreAfterItUnlessItFailed() throws Exception {
        Storage storage = new Storage(context);
        long user = 77;
        HeldBackend held = new HeldBackend();
        // A ReportService built directly on the held backend for user 77, apart from the one Core
        // started.
        ReportService reports = new ReportService(storage, held, "app-1", user,
                new Identifiers("dev-1", null, null, null, null, null, null));
        storage.insert("events", Arrays.asList(new EventParam("userId", new Value.LongValue(user)), new EventParam("eventJson", new Value.StringValue("{\"n\":1}"))));
        reports.sendReport();
        assertTrue(held.entered.tryAcquire(10, TimeUnit.SECONDS));
        storage.insert("events", Arrays.asList(new EventParam("userId", new Value.LongValue(user)), new EventParam("eventJson", new Value.StringValue("{\"n\":2}"))));
        // Requested while the first send is held, so it is only marked pending rather than
        // started.
        reports.sendReport();
        assertTrue(reports.isSending() && reports.isSendPending());
        held.release.countDown();
        // The latch is already open, so the rerun passes straight through; a second permit proves
        // it ran.
        assertTrue(held.entered.tryAcquire(10, TimeUnit.SECONDS));
        await(() -> !reports.isSending());
        assertFalse(reports.isSendPending());
        assertEquals(2, held.bodies.size());
        // The rerun carries only the second event, so the first was removed after the successful
        // send and before the rerun built its report.
        assertTrue(held.bodies.get(1).contains("{\"n\":2}") && !held.bodies.get(1).contains("{\"n\":1}"));

        // Second phase: a fresh closed latch and a failing answer.
        held.release = new CountDownLatch(1);
        held.answer = ReportResult.ReportFailure.INSTANCE;
        storage.insert("events", Arrays.asList(new EventParam("userId", new Value.LongValue(user)), new EventParam("eventJson", new Value.StringValue("{\"n\":3}"))));
        reports.sendReport();
        assertTrue(held.entered.tryAcquire(10, TimeUnit.SECONDS));
        reports.sendReport();
        held.release.countDown();
        await(() -> !reports.isSending());
        // After a failure the pending rerun is dropped, so this phase adds only one body, three in
        // all.
        assertFalse(reports.isSendPending());
        assertEquals(3, held.bodies.size());
    }
}
