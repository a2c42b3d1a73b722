/*
 * Stand-in for the game-services server and the analytics backend (neither can be had here):
 * one small HTTP server on localhost (the JDK's built-in server) that answers, per path, what the
 * caller queued for it and records every request it got. Clients are pointed at url().
 */
package stub;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalServer implements AutoCloseable {

    /** A request the server got. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + bodyText();
        }
    }

    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Deque<Answer>> queued = new HashMap<>();
    private final Map<String, Answer> fixed = new HashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                    new HashMap<>(exchange.getRequestHeaders()), body));
            Answer answer = next(path);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        });
        server.start();
    }

    /** Base URL of the server, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Queues one answer for a path; answers for a path are given in the order queued. */
    public synchronized LocalServer enqueue(String path, int status, String body) {
        return enqueue(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized LocalServer enqueue(String path, int status, byte[] body) {
        queued.computeIfAbsent(path, k -> new ArrayDeque<>()).add(new Answer(status, body));
        return this;
    }

    /** Answers every request for a path with the same content once the queued ones are used. */
    public synchronized LocalServer always(String path, int status, byte[] body) {
        fixed.put(path, new Answer(status, body));
        return this;
    }

    /** The requests got so far, in order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private synchronized Answer next(String path) {
        Deque<Answer> answers = queued.get(path);
        if (answers != null && !answers.isEmpty()) {
            return answers.poll();
        }
        Answer answer = fixed.get(path);
        return answer != null ? answer : new Answer(404, new byte[0]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
