/*
 * One shared executor. runIncoming returns at once, and the action runs later on that thread after
 * all earlier ones.
 */
package com.devtodev.analytics.internal.queue

import java.util.concurrent.Executors

/**
 * Runs the actions handed to it one after another, in order, on its own thread.
 */
object QueueManager {
    private val incoming = Executors.newSingleThreadExecutor { Thread(it, "analytics-incoming").apply { isDaemon = true } }

    fun runIncoming(action: () -> Unit) {
        incoming.execute(action)
    }
}
