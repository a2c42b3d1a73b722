/*
 * Prints, under Robolectric, what the analytics layer produces: the code and JSON of each event
 * class, the rows that tracking and people calls leave in Storage, records written to and read
 * back from four more tables, and the requests a LocalServer records. Each test starts Core
 * against a LocalServer opened in try-with-resources, so the server closes when the test ends,
 * even on failure. Work handed to Core goes through QueueManager's incoming queue, and drain()
 * waits on that queue before the store or the recorded requests are read. The backend test depends
 * on the order of its queued replies, because printRequest reads recorded requests by position.
 */
package analytics;

import analytics.event.dispatch.QueuedEventTracker;
import analytics.people.PeopleTracker;
import android.content.Context;
import app.analytics.event.ReferrerEvent;
import app.analytics.event.Resources;
import app.analytics.event.TrackingStatusEvent;
import app.analytics.event.storage.PaymentMark;
import app.analytics.event.storage.PurchaseRecord;
import app.analytics.event.storage.RestoreMark;
import app.analytics.event.storage.SubscriptionEvent;
import app.analytics.event.storage.SubscriptionRestoreEvent;
import app.event.JsonEvent;
import app.event.json.CustomEvent;
import app.event.session.SessionEndEvent;
import app.event.session.SessionStartEvent;
import app.event.social.SocialNetworkEvent;
import app.people.PeopleCard;
import app.people.PeopleEvent;
import app.people.PeopleParameterGender;
import app.people.PeopleParameterLong;
import app.people.PeopleParameterString;
import app.people.PeopleValue;
import app.storage.packages.PackagesRecord;
import app.sdk.analytics.core.backend.api.BackendApi;
import app.sdk.analytics.core.backend.api.Identification;
import app.sdk.analytics.core.backend.api.IdentificationResult;
import app.sdk.analytics.core.backend.api.RequestPayload;
import com.devtodev.analytics.internal.backend.Identifiers;
import com.devtodev.analytics.internal.services.ReportService;
import com.devtodev.analytics.internal.validator.Validator;
import app.value.SelectRecords;
import com.devtodev.analytics.external.people.DTDGender;
import com.devtodev.analytics.internal.core.Core;
import com.devtodev.analytics.internal.queue.QueueManager;
import com.devtodev.analytics.internal.storage.Storage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import security.root.RootDetector;
import stub.LocalServer;
import telemetry.event.ProgressEvent;
import telemetry.event.PurchaseEvent;
import telemetry.event.PushTokenEvent;
import telemetry.progression.ProgressionEvent;
import telemetry.progression.ProgressionParameter;

/** Plays the game's part for the analytics: builds events, starts Core, tracks, sets people values, uses the store. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    /** A3: the JSON each event class gives. */
    @Test
    public void model() {
        // LinkedHashMap keeps insertion order, so the order of params and people is the same on
        // every run.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("weapon", "bow");
        Map<String, PeopleValue> people = new LinkedHashMap<>();
        people.put("name", new PeopleParameterString("Ann"));
        people.put("gender", new PeopleParameterGender(DTDGender.Female));
        // Arrays.asList gives a fixed-size list, and this one list is passed to several events
        // below.
        List<String> quests = Arrays.asList("q1");
        // Each event class appears once, some with optional arguments left null. Two classes are
        // named PurchaseEvent, so the storage one is written with its full package name.
        List<JsonEvent> events = Arrays.asList(
                new CustomEvent(3, 11L, "boss_won", params, quests),
                new SessionStartEvent(1000L, 3, quests),
                new SessionEndEvent(11L, 3, 60L, null),
                new SocialNetworkEvent(3, 11L, "vk", null),
                new PeopleEvent(3L, 11L, people, null),
                new ProgressionEvent(11L, 3, "cave", new ProgressionParameter(true, 90, 2, "map"),
                        new Resources(Collections.singletonMap("gold", 10L)), new Resources(Collections.singletonMap("gem", 1L))),
                new ReferrerEvent(11L, "store", null, "spring", null, "cpc", null, "ab"),
                new TrackingStatusEvent(true),
                new app.analytics.event.storage.PurchaseEvent(11L, 3, 1.99, "order-1", "sword", "USD", quests),
                new SubscriptionEvent(11L, 3, 4.99, "order-2", "vip", "USD", null),
                new SubscriptionRestoreEvent(Collections.singletonList(new PurchaseRecord("vip", new JSONArray().put("t1")))),
                new PushTokenEvent("pt", 1000L, "token-1", true),
                new ProgressEvent("pp", 1000L, 7, "ab"),
                new PurchaseEvent("pb", 1000L, 7, "buy", null));
        // Nothing is asserted; the printed code and JSON of each event are the result.
        for (JsonEvent event : events) {
            System.out.println("A3 " + event.getCode() + ": " + event.getJson());
        }
    }

    /** A1, A2, A4, A7 from the start. */
    @Test
    public void startAndStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LocalServer server = new LocalServer()) {
            // Core is initialized first because the trackers below are read from Core.INSTANCE,
            // and every request goes to server.url().
            Core.initialize(context, "example-app-key", server.url());
            QueuedEventTracker tracker = Core.INSTANCE.getEventTracker();
            tracker.trackProgress(1000L, 4);
            tracker.trackPurchase(2000L, 199, "tx-1");
            tracker.trackPushToken("token-1", true);
            PeopleTracker people = Core.INSTANCE.getPeopleTracker();
            // The three calls differ in key case, value type and fallback name. The loop below
            // reads lowercase keys only, so "NAME" shows whether an uppercase key is found as
            // "name", and "never-set" shows what comes back for a key never stored.
            people.setPeopleValueWithFallback("NAME", new PeopleParameterString("Ann"), "setName");
            people.setPeopleValueWithFallback("age", new PeopleParameterString("old"), "setAge");
            people.setPeopleValueWithFallback("stars", new PeopleParameterLong(3L), "setValue");
            for (String key : new String[] {"name", "age", "stars", "never-set"}) {
                // The value arrives through a callback instead of a return value. The lambda
                // returns Unit.INSTANCE because the parameter is a Kotlin function type that
                // returns Unit.
                people.getPeopleValue(key, value -> {
                    System.out.println("A2 people " + key + " = " + value);
                    return Unit.INSTANCE;
                });
            }
            // Waits for the queued tracking and people work to be reached before the events table
            // is read.
            drain();
            Storage storage = new Storage(context);
            for (SelectRecords row : storage.select("events", Arrays.asList("userId", "code", "eventJson"), Collections.emptyList(), Collections.emptyMap())) {
                System.out.println("A1 stored event: " + row.getData());
            }

            Map<String, PeopleValue> properties = new LinkedHashMap<>();
            properties.put("age", new PeopleParameterLong(30L));
            // The key list is copied into an ArrayList, so the card gets a mutable list instead of
            // the immutable singletonList.
            storage.insert("peopleCards", new PeopleCard(-1, 9, "", properties, new ArrayList<>(Collections.singletonList("age")), true, false));
            storage.insert("reports", new PackagesRecord(-1, 9, "{\"packages\":[]}", Collections.emptyList(), "report-1"));
            storage.insert("paymentMarks", new PaymentMark(-1, 1, "order-1"));
            storage.insert("subscriptions", new RestoreMark(-1, 1, true));
            // This select overload takes a factory for an empty record and a callback, here a
            // no-op returning Unit, and returns typed records instead of SelectRecords rows.
            System.out.println("A4 peopleCards: " + storage.select("peopleCards", Collections.emptyList(), PeopleCard::new, (m, r) -> Unit.INSTANCE));
            for (PackagesRecord record : storage.select("reports", Collections.emptyList(),
                    () -> new PackagesRecord(-1, -1, null, Collections.emptyList(), ""), (m, r) -> Unit.INSTANCE)) {
                // Fields are printed one by one here, while the peopleCards and paymentMarks
                // results print through the list's toString.
                System.out.println("A4 reports: id=" + record.getIdKey() + " packagesJson=" + record.getPackagesJson() + " uuid=" + record.getUuid());
            }
            System.out.println("A4 paymentMarks: " + storage.select("paymentMarks", Collections.emptyList(), () -> new PaymentMark(-1, -1, ""), (m, r) -> Unit.INSTANCE));
            for (RestoreMark mark : storage.select("subscriptions", Collections.emptyList(), () -> new RestoreMark(-1, -1, false), (m, r) -> Unit.INSTANCE)) {
                System.out.println("A4 subscriptions: id=" + mark.getIdKey() + " projectId=" + mark.getProjectId() + " alreadySendRestoreEvent=" + mark.getAlreadySendRestoreEvent());
            }
            // Reached through Companion, the Kotlin companion object, because the shown Java code
            // can't call it as a static method.
            System.out.println("A7 device rooted: " + RootDetector.Companion.isDeviceRooted());
        }
    }

    /** A5 and A6: each backend call and a report upload, against the stub server. */
    @Test
    public void backend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LocalServer server = new LocalServer()) {
            // Replies are queued before Core starts because the first request, index 0, comes from
            // the start itself; indexes 1 to 4 are the four direct calls below, in call order.
            // /v2/analytics/report gets two replies: one for sendReport and one for the upload at
            // index 5.
            server.enqueue("/v2/analytics/config", 200, "{\"exclude\":{\"pe\":[\"secret\"]}}")
                    .enqueue("/v2/analytics/identification", 200, "{\"devtodevId\":1001,\"timestamp\":1700000000}")
                    .enqueue("/v2/messaging/config", 200, "{\"pushCategories\":{\"version\":1,\"categories\":[{\"id\":\"offers\","
                            + "\"buttons\":[{\"id\":\"open\",\"activationMode\":\"foreground\",\"text\":\"Open\"}]}]}}")
                    .enqueue("/v2/verify/payment", 200, "{\"status\":0,\"verificationResult\":\"receipt ok\"}")
                    .enqueue("/v2/analytics/report", 200, "")
                    .enqueue("/v2/analytics/report", 200, "");
            Core.initialize(context, "example-app-key", server.url());
            // Lets the start work finish, so the config reply has been used before isExcluded is
            // read.
            drain();
            // The config reply lists secret under pe, so true here shows that the reply reached
            // the Validator.
            System.out.println("A5 config at start: pe/secret excluded = " + Validator.INSTANCE.isExcluded("pe", "secret"));
            printRequest(server, 0);
            BackendApi backend = Core.INSTANCE.getServicesFactory().getBackend();
            // Sends the device id that Core already holds plus a fixed user id, with the other
            // identifiers null; printRequest shows the headers these become.
            RequestPayload payload = new RequestPayload("{\"platform\":\"android\"}",
                    new Identifiers(Core.INSTANCE.getServicesFactory().getIdentifiers().getDeviceId(), null, "player-1", null, null, null, null));
            IdentificationResult id = backend.fetchIdentification("example-app-key", payload);
            // The cast expects the 200 reply to parse as Identification; any other
            // IdentificationResult would throw ClassCastException.
            System.out.println("A5 identification: devtodevId = " + ((Identification) id).getDevtodevId());
            printRequest(server, 1);
            System.out.println("A5 messaging categories: " + backend.fetchMessagingConfig("example-app-key", payload).getCategories());
            printRequest(server, 2);
            System.out.println("A5 receipt: " + backend.verifyPayment("example-app-key", payload));
            printRequest(server, 3);
            // Only the result's class name is printed, because the queued reply body is empty.
            System.out.println("A5 report: " + backend.sendReport("example-app-key", payload, "report-1").getClass().getSimpleName());
            printRequest(server, 4);

            ReportService reports = Core.INSTANCE.getServicesFactory().getReportService();
            // Stores a new event, so the report service has something to upload with the second
            // queued report reply.
            Core.INSTANCE.getEventTracker().trackProgress(1000L, 4);
            drain();
            // Polls every 10 ms, up to 1000 times (about 10 seconds), until a sixth request has
            // arrived and the report service is no longer sending. On timeout the loop just ends,
            // and the prints below still run.
            for (int i = 0; i < 1000 && (server.requests().size() < 6 || reports.isSending()); i++) Thread.sleep(10);
            // Counts the events table's rows by _id after the upload.
            System.out.println("A6 report upload of the stored events; events left: " + new Storage(context).select("events",
                    Collections.singletonList("_id"), Collections.emptyList(), Collections.emptyMap()).size());
            printRequest(server, 5);
        }
    }

    /**
     * Prints one recorded request by position; an index past the end throws
     * IndexOutOfBoundsException. The DeviceId, UserId and X-Id-Encoding headers show which ids
     * each call sent.
     */
    private static void printRequest(LocalServer server, int index) {
        LocalServer.Request r = server.requests().get(index);
        System.out.println("   server got " + r.method + " " + server.url() + r.path + "?" + r.query + " DeviceId=" + r.header("DeviceId")
                + " UserId=" + r.header("UserId") + " X-Id-Encoding=" + r.header("X-Id-Encoding") + " body=" + r.bodyText());
    }

    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queues a task that only opens the latch, so awaiting the latch waits until the queue has
        // reached this task.
        QueueManager.INSTANCE.runIncoming(() -> {
            done.countDown();
            return Unit.INSTANCE;
        });
        // The await result is ignored: after 10 seconds the method returns without error even if
        // the task never ran.
        done.await(10, TimeUnit.SECONDS);
    }
}
