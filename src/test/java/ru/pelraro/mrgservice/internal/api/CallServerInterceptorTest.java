/*
 * Runs RestClient calls against real loopback sockets. The first test uses LocalServer to check
 * what the client sends (method, query, headers and body) and how a 200 answer and a 404 answer
 * become HttpResponse values. The second test uses a bare ServerSocket that breaks off a chunked
 * body, and requires execute to throw IOException rather than return.
 */
package ru.pelraro.mrgservice.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stub.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class CallServerInterceptorTest {

    @Test
    public void sendsMethodHeadersAndBodyAndReadsTheAnswer() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The queued body holds line breaks; ok.body() is expected to come back without them.
            server.enqueue("/p", 200, "{\"a\":\n1}\n");
            RestClient client = new RestClient();
            HttpResponse ok = client.newCall(new HttpRequest.Builder().url(server.url() + "/p?x=1")
                    .header("X-App", "a1")
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, "[1]")).build()).execute();
            // post() with no argument sends a POST without a body, and nothing is queued for /q,
            // so LocalServer answers it with 404 and an empty body.
            HttpResponse missing = client.newCall(new HttpRequest.Builder().url(server.url() + "/q").post().build()).execute();

            LocalServer.Request sent = server.requests().get(0);
            assertEquals("POST", sent.method);
            assertEquals("x=1", sent.query);
            assertEquals("a1", sent.header("X-App"));
            assertEquals("application/json", sent.header("Content-Type"));
            // Each call is sent with Connection: close.
            assertEquals("close", sent.header("Connection"));
            assertEquals("[1]", sent.bodyText());
            assertTrue(ok.isSuccessful());
            assertEquals("{\"a\":1}", ok.body());

            // No body: no content type; an HTTP error gives its code and an empty body.
            assertNull(server.requests().get(1).header("Content-Type"));
            assertEquals("", server.requests().get(1).bodyText());
            assertFalse(missing.isSuccessful());
            assertEquals(404, missing.code());
            assertEquals("", missing.body());
        }
    }

    /** A 200 answer whose body breaks off mid-read fails the call, not a short success. */
    @Test
    public void bodyCutOffFailsTheCall() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; a backlog of 1 covers
        // the single call.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // One read takes in the request before the answer is written; its bytes are
                    // not checked.
                    s.getInputStream().read(new byte[4096]);
                    // The chunk size 5 matches the five bytes {"a": but no closing zero-size chunk
                    // follows before the socket closes, so the body ends early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n{\"a\":\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            try {
                new RestClient().newCall(new HttpRequest.Builder()
                        .url("http://127.0.0.1:" + server.getLocalPort() + "/p").post().build()).execute();
                fail("a cut-off body came back as a response");
            } catch (IOException expected) {
            }
        }
    }
}
