/*
 * Offers two places to run work: the Android main looper for UI tasks, and one daemon background
 * thread that runs tasks one at a time in submission order.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MRGSThreadUtil {

    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MRGSBackground");
        // A daemon thread does not keep the process's VM alive on its own.
        thread.setDaemon(true);
        return thread;
    });

    /** Posts the task to the main thread; it runs later even when called from there. */
    public static void invokeInUiThread(@NonNull Runnable task) {
        // Each call makes a Handler on the main looper; the posts share the main message queue, so
        // tasks run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Runs the task on the background thread, tasks in the order given. */
    public static void invokeInBackground(@NonNull Runnable task) {
        BACKGROUND.execute(task);
    }

    private MRGSThreadUtil() {
    }
}
