/*
 * Each class stores one tracker call's arguments so it can run later as a plain function. invoke
 * reads tracker.delegate only when it runs, so an action that runs after Core sets the delegate
 * reaches it.
 */
package analytics.event.dispatch

/**
 * The queued forms of QueuedEventTracker's calls: each calls the tracker's delegate, or logs that
 * the SDK is not initialized when there is none.
 */
internal class PushTokenAction(val tracker: QueuedEventTracker, val token: String, val isAllowed: Boolean) : () -> Unit {
    override fun invoke() {
        tracker.delegate?.trackPushToken(token, isAllowed) ?: tracker.logUninitialized("trackPushToken")
    }
}

internal class ProgressAction(val tracker: QueuedEventTracker, val time: Long, val level: Int) : () -> Unit {
    override fun invoke() {
        tracker.delegate?.trackProgress(time, level) ?: tracker.logUninitialized("trackProgress")
    }
}

internal class PurchaseAction(val tracker: QueuedEventTracker, val time: Long, val revenue: Int, val transactionId: String?) : () -> Unit {
    override fun invoke() {
        // transactionId may be null and is passed on unchanged.
        tracker.delegate?.trackPurchase(time, revenue, transactionId) ?: tracker.logUninitialized("trackPurchase")
    }
}
