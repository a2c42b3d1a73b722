/*
 * Tests MRGSTransferManager's sending buffer against a LocalServer. setUp starts MRGService and
 * registers recording delegates for the actions ping and pong, each adding one line per callback
 * to calls. A request is a nested MRGSMap: its params.GET map becomes the query string and the
 * /transfer/<action> path, and its params.POST map becomes the form body. Answers are routed to
 * the delegate named by their action, and the tests wait with Await.until on the number of calls
 * or server requests.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {

    private LocalServer server;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = new LocalServer();
        MRGService service = Await.start(server);
        // Delegates are keyed by action name; the routing checks depend on both names being
        // registered.
        service.registerTransferManagerDelegate("ping", delegate("ping"));
        service.registerTransferManagerDelegate("pong", delegate("pong"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private MRGSTransferManager.MRGSTransferManagerDelegate delegate(final String name) {
        return new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String data, MRGSMap sendData) {
                // Each line records the delegate's own name, the answer text and the action of the
                // request that was sent, so a test can tell answer routing apart from the request
                // that caused it.
                calls.add(name + " finished " + data + " " + sendData.getFromPath("params", "GET", "action"));
            }

            @Override
            public void uploadFailed(MRGSMap udata, String error, MRGSMap sendData) {
                // On failure the action is read from udata rather than sendData.
                calls.add(name + " failed " + error + " " + udata.getFromPath("params", "GET", "action"));
            }
        };
    }

    /**
     * The space in "gold 1" tests form encoding: the body is expected to carry it as gold+1.
     */
    private static MRGSMap request(String action) {
        MRGSMap get = new MRGSMap();
        get.put("action", action);
        get.put("n", 1);
        MRGSMap post = new MRGSMap();
        post.put("sku", "gold 1");
        MRGSMap params = new MRGSMap();
        params.put("GET", get);
        params.put("POST", post);
        MRGSMap request = new MRGSMap();
        request.put("params", params);
        return request;
    }

    @Test
    public void answersGoToTheDelegateOfTheirAction() {
        // All three answers are queued under the path of the request's action; the second names
        // pong although it answers a ping request, and the third is empty.
        server.enqueue("/transfer/ping", 200, "{\"action\":\"ping\",\"response\":{\"ok\":1}}");
        server.enqueue("/transfer/ping", 200, "{\"action\":\"pong\",\"errorText\":\"no money\",\"sq\":\"7\"}");
        server.enqueue("/transfer/pong", 200, "");
        MRGSTransferManager.addToSendingBuffer(request("ping"));
        MRGSTransferManager.addToSendingBuffer(request("ping"));
        MRGSTransferManager.addToSendingBuffer(request("pong"));
        Await.until(() -> calls.size() == 3);

        assertEquals("ping finished {\"action\":\"ping\",\"response\":{\"ok\":1}} ping", calls.get(0));
        // The answer's action wins over the request's; an answer without one goes by the request.
        assertEquals("pong finished {\"action\":\"pong\",\"errorText\":\"no money\",\"sq\":\"7\"} ping", calls.get(1));
        // An empty answer is passed on as the empty string, which leaves two spaces in the line.
        assertEquals("pong finished  pong", calls.get(2));
        LocalServer.Request sent = server.requests().get(0);
        assertEquals("POST", sent.method);
        // GET entries become the query in insertion order, and POST entries the body, for a
        // request sent with the POST method.
        assertEquals("action=ping&n=1", sent.query);
        assertEquals("sku=gold+1", sent.bodyText());
    }

    @Test
    public void failedSendsGoToUploadFailed() {
        server.enqueue("/transfer/ping", 500, "");
        MRGSTransferManager.addToSendingBuffer(request("ping"));
        Await.until(() -> calls.size() == 1);
        // The error text begins with the HTTP status.
        assertTrue(calls.get(0), calls.get(0).startsWith("ping failed HTTP 500"));
        assertTrue(calls.get(0).endsWith(" ping"));

        // With the server closed the connection itself fails, so only the start and end of the
        // line are fixed.
        server.close();
        MRGSTransferManager.addToSendingBuffer(request("pong"));
        Await.until(() -> calls.size() == 2);
        assertTrue(calls.get(1), calls.get(1).startsWith("pong failed ") && calls.get(1).endsWith(" pong"));
    }

    @Test
    public void metricsAndPayLogArePostedAsJsonAndKeptUntilSent() throws Exception {
        // The first metrics post gets 503; every later metrics or paylog post gets 200.
        server.enqueue("/metrics/app1", 503, "");
        server.always("/metrics/app1", 200, new byte[0]);
        server.always("/events/app1/paylog", 200, new byte[0]);
        MRGSMetrics.addMetric(-2, 1, 2, 2);
        // This single request is the failed metrics post.
        Await.until(() -> server.requests().size() == 1);

        // The failed metrics post is persistent: it goes again with the next send.
        MRGSPayLog.log("buyItem", "started");
        MRGSPayLog.instance().sendToServer("declined");
        // Three requests: the failed one, then the paylog post and the metrics post sent again.
        Await.until(() -> server.requests().size() == 3);

        List<LocalServer.Request> got = server.requests();
        assertEquals("/events/app1/paylog", got.get(1).path);
        assertEquals("/metrics/app1", got.get(2).path);
        assertEquals("application/json", got.get(2).header("Content-Type"));
        // The metrics body is a JSON array; addMetric(-2, 1, 2, 2) is expected to appear with
        // metricId -2 and objectId 2.
        JSONArray metrics = new JSONArray(got.get(2).bodyText());
        assertEquals(-2, metrics.getJSONObject(0).getInt("metricId"));
        assertEquals(2, metrics.getJSONObject(0).getInt("objectId"));
        JSONArray events = new JSONArray(got.get(1).bodyText());
        // Both paylog entries, the buyItem log and the declined text, go in one post, in the order
        // they were made.
        assertEquals(2, events.length());
        assertEquals("buyItem", events.getJSONObject(0).getJSONObject("params").getString("action"));
        assertEquals("declined", events.getJSONObject(1).getJSONObject("params").getString("text"));
    }
}
