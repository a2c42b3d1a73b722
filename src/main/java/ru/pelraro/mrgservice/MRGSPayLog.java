/*
 * Singleton buffer of billing log lines. Each static log call appends a timestamped "log" tracker
 * event with the action, text and optional item. sendToServer appends an "error" event, copies the
 * buffer and clears it under the lock, then posts the copy to the paylog channel outside the lock.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/**
 * The billing log: lines are kept until an error is sent, then go to the server's "paylog" channel
 * as tracker events, the error last.
 */
public final class MRGSPayLog {

    static final String CHANNEL = "paylog";

    private static final MRGSPayLog INSTANCE = new MRGSPayLog();

    private final List<MRGSTrackerEvent> lines = new ArrayList<>();

    @NonNull
    public static MRGSPayLog instance() {
        return INSTANCE;
    }

    public static void log(String action, String text) {
        log(action, text, null);
    }

    /** Keeps one line; the item (a purchase item) is written in its text form. */
    public static void log(String action, String text, @Nullable Object item) {
        MRGSLog.d("MRGSPayLog " + action + ": " + text);
        MRGSMap params = new MRGSMap();
        params.put("action", action);
        params.put("text", text);
        if (item != null) {
            params.put("item", String.valueOf(item));
        }
        // Locks on INSTANCE, the same monitor that sendToServer's synchronized(this) takes, so no
        // line can slip in between the copy and the clear.
        synchronized (INSTANCE) {
            INSTANCE.lines.add(new MRGSTrackerEvent("log", params, MRGS.timeUnix()));
        }
    }

    public void sendToServer(String errorText) {
        MRGSMap params = new MRGSMap();
        params.put("text", errorText);
        List<MRGSTrackerEvent> events;
        synchronized (this) {
            lines.add(new MRGSTrackerEvent("error", params, MRGS.timeUnix()));
            events = new ArrayList<>(lines);
            lines.clear();
        }
        // Runs after the lock is released; throws IllegalStateException before MRGService is
        // started.
        TransferManager.serviceApi().events(CHANNEL, events);
    }
}
