/*
 * Drains a shared deque on one daemon sender thread. Every add, and start, schedules a drain task;
 * a drain takes entries one by one and sends each synchronously. A failed persistent HttpRequest
 * is put back at the tail once the deque is empty. host and api are set by start; until then a
 * drain returns at once and entries wait. Delegates live in a concurrent map keyed by action and
 * are called on the UI thread.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MRGServiceApi;
import ru.pelraro.mrgservice.internal.api.MRGServiceApiImpl;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;

/**
 * The one transfer queue. It holds HttpRequests (from MRGServiceApi) and MRGSMap requests (from
 * MRGSTransferManager) and sends them in order, one at a time on its own thread, over RestClient.
 * Each answer goes on the UI thread to the delegate registered for its "action" (the request's
 * action when the answer names none): uploadFinished with the answer's text, or uploadFailed when
 * the send fails or the server answers with an HTTP error. A persistent request that fails stays
 * queued and goes again with the next send. Nothing is sent before MRGService is started.
 */
public final class TransferManager {

    /**
     * With a single thread, drains never overlap, so entries are sent strictly one at a time even
     * when several drain tasks are queued.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MRGSTransfer");
        thread.setDaemon(true);
        return thread;
    });

    private static final RestClient client = new RestClient();
    /**
     * Guarded by its own monitor. The sender polls under that lock and releases it during the
     * network call, so adds are not blocked while a request is in flight.
     */
    private static final Deque<Entry> queue = new ArrayDeque<>();
    private static final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates =
            new ConcurrentHashMap<>();

    /**
     * Volatile because start writes it on the caller's thread and the sender thread reads it.
     */
    @Nullable
    private static volatile MRGSHost host;
    @Nullable
    private static volatile MRGServiceApi api;

    /** A queued request: an HttpRequest, or an MRGSMap whose HttpRequest is made when it goes. */
    private static final class Entry {
        @Nullable
        final HttpRequest request;
        @NonNull
        final MRGSMap sendData;

        /**
         * HttpRequest entries get an empty map, so their action() is null; they reach a delegate
         * only when the answer itself names an action.
         */
        Entry(@Nullable HttpRequest request, @NonNull MRGSMap sendData) {
            this.request = request;
            this.sendData = sendData;
        }

        @Nullable
        String action() {
            // For example, {"params":{"GET":{"action":"config"}}} gives "config"; a non-string
            // value is turned into text with toString.
            Object action = sendData.getFromPath("params", "GET", "action");
            return action != null ? action.toString() : null;
        }
    }

    /** Called by MRGService's start: a new session with the app's server and no delegates yet. */
    static void start(@NonNull String appId, @NonNull MRGSHost host) {
        // Clearing drops requests queued in a previous session; delegates are cleared as well, so
        // registrations must come after start.
        synchronized (queue) {
            queue.clear();
        }
        delegates.clear();
        TransferManager.host = host;
        api = new MRGServiceApiImpl(appId, host);
        // Schedules a drain with the new host for anything queued since the clear.
        send();
    }

    static void registerDelegate(@NonNull String action,
                                 @NonNull MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        delegates.put(action, delegate);
    }

    @NonNull
    public static RestClient getClient() {
        return client;
    }

    /** The server's calls for the started app; throws before MRGService is started. */
    @NonNull
    public static MRGServiceApi serviceApi() {
        MRGServiceApi result = api;
        if (result == null) {
            throw new IllegalStateException("MRGService is not started");
        }
        return result;
    }

    public static void addRequestToBuffer(@NonNull HttpRequest request) {
        // Queued at the tail, behind everything already waiting.
        add(new Entry(request, new MRGSMap()), false);
    }

    /** Queues the request ahead of all that wait. */
    public static void addRequestFirst(@NonNull HttpRequest request) {
        add(new Entry(request, new MRGSMap()), true);
    }

    static void addSendData(@NonNull MRGSMap sendData) {
        add(new Entry(null, sendData), false);
    }

    private static void add(Entry entry, boolean first) {
        synchronized (queue) {
            if (first) {
                // addFirst puts the entry ahead of the waiting ones; a drain that is already
                // sending finishes its current entry first.
                queue.addFirst(entry);
            } else {
                queue.addLast(entry);
            }
        }
        // Every add schedules its own drain; the extra drains find the deque empty and end at
        // once.
        send();
    }

    private static void send() {
        SENDER.execute(TransferManager::drain);
    }

    private static void drain() {
        MRGSHost currentHost = host;
        // Before start there is no host, so the drain ends without polling and the entries stay in
        // the deque.
        if (currentHost == null) {
            return;
        }
        // Failed persistent entries are collected instead of being re-queued at once, so one drain
        // cannot retry the same entry forever.
        List<Entry> kept = new ArrayList<>();
        Entry entry;
        while (true) {
            synchronized (queue) {
                entry = queue.pollFirst();
            }
            if (entry == null) {
                break;
            }
            // Only HttpRequest entries can be persistent; a failed MRGSMap entry is always dropped
            // after its delegate's uploadFailed.
            if (!sendOne(entry, currentHost) && entry.request != null && entry.request.isPersistent()) {
                kept.add(entry);
            }
        }
        synchronized (queue) {
            // Kept entries go to the tail and wait for the next drain. For example, with the queue
            // [A persistent, B], if A fails, the queue after this drain is [A].
            queue.addAll(kept);
        }
    }

    /** Sends one request and hands its answer on; false when it failed. */
    private static boolean sendOne(Entry entry, MRGSHost currentHost) {
        // The action is read from the map before sending, so a failure can still be routed to that
        // action's delegate; for HttpRequest entries it is null.
        String requestAction = entry.action();
        String error;
        try {
            // The exception from toHttpRequest for a missing action is caught below and reported
            // as a failure.
            HttpRequest request = entry.request != null ? entry.request : toHttpRequest(entry, requestAction, currentHost);
            HttpResponse response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                finished(requestAction, response.body(), entry.sendData);
                return true;
            }
            // An unsuccessful response becomes error text such as "HTTP 500 Internal Server
            // Error", built from the status code and message.
            error = "HTTP " + response.code() + " " + response.message();
        } catch (Exception e) {
            // Catching every Exception keeps one bad request from stopping the drain; a null
            // message becomes "null".
            error = String.valueOf(e.getMessage());
        }
        failed(requestAction, error, entry.sendData);
        return false;
    }

    /**
     * An MRGSMap request {"params": {"GET": {"action": …, …}, "POST": {…}}, …} becomes a POST to the
     * action's transfer URL with the GET params as query and the POST params as form body.
     */
    private static HttpRequest toHttpRequest(Entry entry, @Nullable String action, MRGSHost currentHost) {
        if (action == null) {
            throw new IllegalArgumentException("request has no params.GET.action");
        }
        Object get = entry.sendData.getFromPath("params", "GET");
        Object post = entry.sendData.getFromPath("params", "POST");
        HttpRequest.Builder builder = new HttpRequest.Builder()
                .url(currentHost.transfer(action) + "?" + MRGS.formatForHTTP((MRGSMap) get, null));
        // Without a POST map, the builder's no-argument post() is used, so the method is POST
        // either way.
        if (post instanceof MRGSMap) {
            builder.post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP((MRGSMap) post, null)));
        } else {
            builder.post();
        }
        return builder.build();
    }

    private static void finished(@Nullable String requestAction, final String body, final MRGSMap sendData) {
        // Answer text that is not a JSON object parses to null, and then the request's own action
        // is used.
        MRGSMap answer = MRGSJson.mapWithString(body);
        Object answerAction = answer != null ? answer.valueForKey("action") : null;
        // The answer's action takes priority: a request for "a" whose answer holds {"action":"b"}
        // goes to b's delegate.
        String action = answerAction != null ? answerAction.toString() : requestAction;
        final MRGSTransferManager.MRGSTransferManagerDelegate delegate = delegateFor(action);
        if (delegate != null) {
            // The delegate runs later on the main thread, by which time the sender may already be
            // on the next entry.
            MRGSThreadUtil.invokeInUiThread(() -> delegate.uploadFinished(body, sendData));
        }
    }

    private static void failed(@Nullable String action, final String error, final MRGSMap sendData) {
        MRGSLog.error("TransferManager send failed, action: " + action + ", error: " + error);
        final MRGSTransferManager.MRGSTransferManagerDelegate delegate = delegateFor(action);
        if (delegate != null) {
            // The request map is passed both as udata and as sendData.
            MRGSThreadUtil.invokeInUiThread(() -> delegate.uploadFailed(sendData, error, sendData));
        }
    }

    @Nullable
    private static MRGSTransferManager.MRGSTransferManagerDelegate delegateFor(@Nullable String action) {
        // A null action, or one with no registered delegate, gives null; the answer is then only
        // logged at verbose level.
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = action != null ? delegates.get(action) : null;
        if (delegate == null) {
            MRGSLog.v("TransferManager no delegate for action: " + action);
        }
        return delegate;
    }

    private TransferManager() {
    }
}
