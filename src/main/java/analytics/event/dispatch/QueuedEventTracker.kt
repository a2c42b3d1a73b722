/*
 * Defers each event instead of recording it here. Each track method packs its arguments, together
 * with this tracker, into an action object and passes it to QueueManager.runIncoming. The queue
 * then decides when that action runs.
 */
package analytics.event.dispatch

import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.queue.QueueManager

class QueuedEventTracker : EventTracker {

    /**
     * Starts null, and nothing in this class assigns it.
     */
    var delegate: EventTracker? = null

    override fun trackPushToken(token: String, isAllowed: Boolean) {
        QueueManager.runIncoming(PushTokenAction(this, token, isAllowed))
    }

    override fun trackProgress(time: Long, level: Int) {
        QueueManager.runIncoming(ProgressAction(this, time, level))
    }

    override fun trackPurchase(time: Long, revenue: Int, transactionId: String?) {
        QueueManager.runIncoming(PurchaseAction(this, time, revenue, transactionId))
    }

    /**
     * Logs through Logger.error, with no throwable, that methodName was called before the SDK was
     * initialized.
     */
    fun logUninitialized(methodName: String) {
        Logger.error(
            "In the $methodName method an error has occurred: The SDK is not initialized yet!",
            null
        )
    }
}
