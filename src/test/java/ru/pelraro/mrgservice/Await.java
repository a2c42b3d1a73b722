package ru.pelraro.mrgservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stub.LocalServer;

/** Test helpers: start against a LocalServer, and wait (bounded) for what the main looper delivers. */
public final class Await {

    public static MRGService start(LocalServer server) {
        Bundle options = new Bundle();
        options.putString(MRGService.OPTION_HOST, server.url());
        return MRGService.start(RuntimeEnvironment.getApplication(), "app1", "secret1", options, null);
    }

    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.yield();
        }
    }

    private Await() {
    }
}
