/*
 * Contract for recording progress, purchase and push-token events.
 */
package analytics.event.dispatch

interface EventTracker {

    fun trackProgress(time: Long, level: Int)

    fun trackPurchase(time: Long, amount: Int, currency: String?)

    fun trackPushToken(token: String, isAllowed: Boolean)
}
