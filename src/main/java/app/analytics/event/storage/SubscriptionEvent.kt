/*
 * Describes a subscription purchase as a JSON event with code "sbs". Its fields, JSON layout and
 * text dump match PurchaseEvent's and differ only in the code. The timestamp is taken once at
 * construction, so repeated json reads report the same time. Without an equals override, events
 * compare by reference.
 */
package app.analytics.event.storage

import app.analytics.event.JsonEvent
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionEvent(val sessionId: Long,
                        val level: Int,
                        val price: Double,
                        val orderId: String,
                        val productId: String,
                        val currencyCode: String,
                        val inProgress: List<String>?) : JsonEvent {

    override val code = "sbs"
    val timestamp = System.currentTimeMillis()

    override val json: String get() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        accumulate("sessionId", sessionId)
        accumulate("level", level)
        accumulate("price", price)
        accumulate("orderId", orderId)
        accumulate("productId", productId)
        accumulate("currencyCode", currencyCode)
        // Entries of inProgress go into a JSON array in list order, for example ["a","b"]; null or
        // an empty list leaves the key out.
        if (!inProgress.isNullOrEmpty()) {
            val json = JSONArray()
            inProgress.map { json.put(it) }
            accumulate("inProgress", json)
        }
    }.toString()

    override fun toString(): String = StringBuffer().apply {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t level: $level\n")
        append("\t sessionId: $sessionId\n")
        append("\t price: $price\n")
        append("\t orderId: $orderId\n")
        append("\t productId: $productId\n")
        append("\t currencyCode: $currencyCode\n")
        if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
    }.toString()
}
